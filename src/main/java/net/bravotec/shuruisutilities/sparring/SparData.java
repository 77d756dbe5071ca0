/*
 * Saves, per player id, the friendly-fist setting a player had before a spar that ended while they
 * were gone. Each setting is one boolean under the UUID's string form in a saved-data record named
 * su_spar_priors. load rebuilds the map from that tag, and m_7176_ writes it back.
 */
package net.bravotec.shuruisutilities.sparring;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The friendly-fist setting of players who left during a spar, kept with the overworld so it is
 * restored at their next login.
 */
public class SparData extends SavedData {
    private static final String NAME = "su_spar_priors";

    private final Map<UUID, Boolean> priors = new HashMap<>();

    public static SparData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(SparData::load, SparData::new, NAME);
    }

    static SparData load(CompoundTag tag) {
        SparData d = new SparData();
        // Every key must be a UUID string; any other key makes UUID.fromString throw and the load
        // fail.
        for (String key : tag.m_128431_()) d.priors.put(UUID.fromString(key), tag.m_128471_(key));
        return d;
    }

    /** m_7176_: save. */
    public CompoundTag m_7176_(CompoundTag tag) {
        for (Map.Entry<UUID, Boolean> e : priors.entrySet()) tag.m_128379_(e.getKey().toString(), e.getValue());
        return tag;
    }

    public boolean contains(UUID id) { return priors.containsKey(id); }

    /**
     * Check contains first, because a missing id and a stored false both give false.
     */
    public boolean priorFor(UUID id) { return priors.getOrDefault(id, false); }

    public void put(UUID id, boolean prior) {
        priors.put(id, prior);
        m_77762_();
    }

    public void remove(UUID id) {
        if (priors.remove(id) != null) m_77762_();
    }
}
