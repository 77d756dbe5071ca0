package net.bravotec.dev.shuruis_dmz_dungeons.dungeon;

import java.util.Set;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** A player's own boss-floor clears, kept in their persistent data; they open the way past boss floors. */
public final class DungeonBossUnlocks {

    private static final String KEY = "sdd_boss_clears";

    private DungeonBossUnlocks() {}

    /** True if the clear was new. */
    public static boolean recordCleared(ServerPlayer player, int floor) {
        Set<Integer> floors = clearedFloors(player);
        if (!floors.add(floor)) return false;
        write(player, floors);
        return true;
    }

    /** True if the clear had been recorded. */
    public static boolean removeCleared(ServerPlayer player, int floor) {
        Set<Integer> floors = clearedFloors(player);
        if (!floors.remove(floor)) return false;
        write(player, floors);
        return true;
    }

    public static Set<Integer> clearedFloors(ServerPlayer player) {
        Set<Integer> out = new TreeSet<>();
        for (int f : player.getPersistentData().m_128465_(KEY)) out.add(f);
        return out;
    }

    private static void write(ServerPlayer player, Set<Integer> floors) {
        CompoundTag data = player.getPersistentData();
        data.m_128385_(KEY, floors.stream().mapToInt(Integer::intValue).toArray());
    }
}
