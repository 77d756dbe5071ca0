package net.bravotec.dev.shuruis_dmz_dungeons.dungeon;

import net.minecraft.core.BlockPos;

/**
 * Where floors sit in their level: floor n is centred at X = n * 100000, each floor owning the
 * band of X that rounds to it. A relocation epoch moves the floor along Z to fresh ground.
 */
public final class DungeonFloorLayout {

    private static final int BAND = 100_000;
    /** Z step per relocation, larger than any floor. */
    private static final int RELOCATION_STEP = 2_048;

    private DungeonFloorLayout() {}

    /** The centre column of a floor (Y 0) for its relocation epoch. */
    public static BlockPos cellCentre(int floor, int epoch) {
        return new BlockPos(floor * BAND, 0, epoch * RELOCATION_STEP);
    }

    /** A stable per-floor seed. */
    public static long floorSeed(int floor) {
        long z = (floor + 0x44554E47L) * 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        return z ^ (z >>> 31);
    }

    /** The floor whose band holds this X. */
    public static int floorNumberForX(int x) {
        return (int) Math.round(x / (double) BAND);
    }
}
