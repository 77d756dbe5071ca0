package net.bravotec.dev.shuruis_dmz_dungeons.dungeon;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Players let into a dungeon arena by another part of the suite (a raid rift run), for as long as it lasts. */
public final class DungeonArenaGuests {

    private static final Set<UUID> GUESTS = ConcurrentHashMap.newKeySet();

    private DungeonArenaGuests() {}

    public static void add(UUID player) {
        GUESTS.add(player);
    }

    public static void remove(UUID player) {
        GUESTS.remove(player);
    }
}
