package net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen;

import java.util.List;

/**
 * A floor's rolled layout and the build stages already done on it. Stored per floor by
 * {@link net.bravotec.dev.shuruis_dmz_dungeons.dungeon.DungeonFloors}.
 */
public final class DungeonRoomLayout {

    public final long seed;
    public final String style;
    public final List<GridPlacement> placements;
    public boolean placed, sealed, grounded, connected, crated, spawned;
    /** Ground Y the floor was built at; {@link Integer#MIN_VALUE} while unknown. */
    public int originY;

    public DungeonRoomLayout(long seed, String style, List<GridPlacement> placements, boolean placed) {
        this(seed, style, placements, placed, Integer.MIN_VALUE);
    }

    public DungeonRoomLayout(long seed, String style, List<GridPlacement> placements, boolean placed, int originY) {
        this.seed = seed;
        this.style = style;
        this.placements = placements;
        this.placed = placed;
        this.originY = originY;
    }
}
