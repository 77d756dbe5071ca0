package net.bravotec.shuruisutilities.guilds.raid;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Raid cooldowns by ordered guild pair (attacker first): until when the attacker may not raid that
 * defender again. Kept with the overworld.
 */
public class GuildRaidLockouts extends SavedData {
    private static final String NAME = "su_guild_raid_lockouts";

    /** "attacker|defender" to the wall-clock millis the lockout ends at. */
    private final Map<String, Long> until = new HashMap<>();

    public static GuildRaidLockouts get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(GuildRaidLockouts::load, GuildRaidLockouts::new, NAME);
    }

    static GuildRaidLockouts load(CompoundTag tag) {
        GuildRaidLockouts d = new GuildRaidLockouts();
        for (String key : tag.m_128431_()) d.until.put(key, tag.m_128454_(key));
        return d;
    }

    /** m_7176_: save. */
    public CompoundTag m_7176_(CompoundTag tag) {
        for (Map.Entry<String, Long> e : until.entrySet()) tag.m_128356_(e.getKey(), e.getValue());
        return tag;
    }

    private static String key(String attacker, String defender) {
        return attacker + "|" + defender;
    }

    public long remainingMillis(String attacker, String defender) {
        Long end = until.get(key(attacker, defender));
        return end == null ? 0L : Math.max(0L, end - System.currentTimeMillis());
    }

    public boolean isLockedOut(String attacker, String defender) {
        return remainingMillis(attacker, defender) > 0;
    }

    /** A duration of zero or less clears the pair. */
    public void set(String attacker, String defender, long durationMillis) {
        if (durationMillis <= 0) until.remove(key(attacker, defender));
        else until.put(key(attacker, defender), System.currentTimeMillis() + durationMillis);
        m_77762_();
    }
}
