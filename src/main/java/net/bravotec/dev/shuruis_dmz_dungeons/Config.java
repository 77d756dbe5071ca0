package net.bravotec.dev.shuruis_dmz_dungeons;

import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen.LayoutStyle;

/** The dungeon half's settings. */
public final class Config {

    /** Default floor edge in blocks; a floor still at this size gets its style's rolled size. */
    public static int dungeonFloorSize = 256;
    /** Block budget each build stage may spend per server tick. */
    public static int dungeonRoomBlocksPerTick = 65536;
    /** Floors a new world starts with. */
    public static int dungeonFloorCount = 10;
    /** Every this-many-th floor is a boss floor. */
    public static int dungeonBossFloorEvery = 5;

    private Config() {}

    /** The style of a floor that names none: an even draw of all styles from the floor's seed. */
    public static LayoutStyle defaultLayoutStyle(long seed) {
        LayoutStyle[] all = LayoutStyle.values();
        return all[(int) Math.floorMod(seed, (long) all.length)];
    }
}
