package net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;

/**
 * The floor grid: 16-block cells addressed by (gx, gy, gz) from the floor origin. A room's
 * rotated footprint starts at its anchor cell's minimum corner and spans whole cells.
 */
public final class GridModel {

    /** Edge of one grid cell, in blocks. */
    private static final int CELL = 16;
    private static final long MASK21 = 0x1FFFFFL;

    private GridModel() {}

    /** Packs a cell into one key: gx in bits 0-20, gy in bits 21-41, gz in bits 42-62 (each signed 21-bit). */
    public static long cellKey(int gx, int gy, int gz) {
        return (gx & MASK21) | ((gy & MASK21) << 21) | ((gz & MASK21) << 42);
    }

    /** The world position of a cell's minimum corner. */
    public static BlockPos cellMinCorner(BlockPos origin, int gx, int gy, int gz) {
        return origin.m_7918_(gx * CELL, gy * CELL, gz * CELL);
    }

    /** Cells a template of this size covers along X once turned by {@code rotation}. */
    public static int footprintCellsX(Rotation rotation, int sizeX, int sizeZ) {
        return cells(quarterTurn(rotation) ? sizeZ : sizeX);
    }

    /** Cells a template of this size covers along Z once turned by {@code rotation}. */
    public static int footprintCellsZ(Rotation rotation, int sizeX, int sizeZ) {
        return cells(quarterTurn(rotation) ? sizeX : sizeZ);
    }

    /**
     * The world position of template-local block (lx, ly, lz) in a room anchored at the cell, with
     * the template turned by {@code rotation} and its turned bounding box aligned to the cell's
     * minimum corner, as the room placement aligns it.
     */
    public static BlockPos worldPos(BlockPos origin, int gx, int gy, int gz, Rotation rotation,
                                    int sizeX, int sizeZ, int lx, int ly, int lz) {
        BlockPos min = cellMinCorner(origin, gx, gy, gz);
        int x, z;
        switch (rotation) {
            case CLOCKWISE_90 -> { x = sizeZ - 1 - lz; z = lx; }
            case CLOCKWISE_180 -> { x = sizeX - 1 - lx; z = sizeZ - 1 - lz; }
            case COUNTERCLOCKWISE_90 -> { x = lz; z = sizeX - 1 - lx; }
            default -> { x = lx; z = lz; }
        }
        return min.m_7918_(x, ly, z);
    }

    private static boolean quarterTurn(Rotation rotation) {
        return rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90;
    }

    private static int cells(int blocks) {
        return Math.max(1, (blocks + CELL - 1) / CELL);
    }
}
