package net.bravotec.dev.shuruis_raid_bosses.rift;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntSupplier;

import net.minecraft.core.BlockPos;

/**
 * Which arena cells live runs hold right now, and where each cell lies. Cells sit on a square grid
 * {@link #CELL_SPACING} blocks apart, far enough that one enclosure never reaches the next.
 */
public final class RiftArenaSlots {

    /** Cells in the grid; {@link RiftArenaData} assigns no more than this. */
    public static final int CELL_COUNT = 64;
    private static final int GRID_WIDTH = 8;
    private static final int CELL_SPACING = 256;
    /** Height of a cell's floor centre: an older build stamped its flat arena one below. */
    private static final int FLOOR_Y = 100;

    /** cell index by the run holding it */
    private static final Map<UUID, Integer> HELD = new HashMap<>();

    private RiftArenaSlots() {}

    /** Holds the cell the supplier names for {@code run}; below 0 when it names none or another run holds it. */
    public static synchronized int claim(IntSupplier cell, UUID run) {
        int index = cell.getAsInt();
        if (index < 0 || HELD.containsValue(index)) return -1;
        HELD.put(run, index);
        return index;
    }

    public static synchronized void release(UUID run) {
        HELD.remove(run);
    }

    public static BlockPos cellCentre(int cell) {
        return new BlockPos(cell % GRID_WIDTH * CELL_SPACING, FLOOR_Y, cell / GRID_WIDTH * CELL_SPACING);
    }

    public static synchronized int inUse() {
        return HELD.size();
    }

    public static synchronized void clear() {
        HELD.clear();
    }
}
