/*
 * Keeps, per player UUID, the set of floors that player may enter without spending a ticket.
 * unlock and lock report whether the set changed and only then call m_77762_. floorsFor returns a
 * new copy, so callers cannot alter the stored sets. Each player is saved as an int array under
 * the UUID's string form.
 */
package net.bravotec.dev.shuruis_dmz_dungeons.dungeon;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Floors a player may enter without a ticket, by player UUID, kept with the overworld's saved data. */
public final class DungeonTicketUnlocks extends SavedData {

    private static final String NAME = "dmz_ragnarok_dungeon_ticket_unlocks";

    private final Map<UUID, Set<Integer>> unlocked = new HashMap<>();

    public static DungeonTicketUnlocks get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(DungeonTicketUnlocks::load, DungeonTicketUnlocks::new, NAME);
    }

    /** True if the floor was newly unlocked. */
    public boolean unlock(UUID player, int floor) {
        // The TreeSet is created on a player's first unlock and keeps floors sorted, so the saved
        // arrays come out in ascending order.
        boolean changed = unlocked.computeIfAbsent(player, u -> new TreeSet<>()).add(floor);
        if (changed) m_77762_();
        return changed;
    }

    /** True if the floor had been unlocked. */
    public boolean lock(UUID player, int floor) {
        Set<Integer> floors = unlocked.get(player);
        // An unknown player yields false. A set emptied by its last remove stays in the map and is
        // saved as an empty array.
        boolean changed = floors != null && floors.remove(floor);
        if (changed) m_77762_();
        return changed;
    }

    public Set<Integer> floorsFor(UUID player) {
        // A player with no entry gets an empty set.
        return new TreeSet<>(unlocked.getOrDefault(player, Set.of()));
    }

    public CompoundTag m_7176_(CompoundTag tag) {
        unlocked.forEach((id, floors) -> tag.m_128385_(id.toString(), floors.stream().mapToInt(Integer::intValue).toArray()));
        return tag;
    }

    static DungeonTicketUnlocks load(CompoundTag tag) {
        DungeonTicketUnlocks d = new DungeonTicketUnlocks();
        // Each key is parsed as a UUID, and its int array is rebuilt into a sorted set.
        for (String key : tag.m_128431_()) {
            Set<Integer> floors = new TreeSet<>();
            for (int f : tag.m_128465_(key)) floors.add(f);
            d.unlocked.put(UUID.fromString(key), floors);
        }
        return d;
    }
}
