package net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;

/**
 * One room of a floor layout in grid space: its anchor cell, rotation, the pool it was drawn
 * from ({@link #roomType}) and the template variant chosen. Markers are absolute world positions.
 */
public final class GridPlacement {

    public int gx, gy, gz;
    public final Rotation rotation;
    public final String roomType;
    public final String templatePath;
    public final List<BlockPos> portalMarkers = new ArrayList<>();
    public final List<BlockPos> chestMarkers = new ArrayList<>();
    public final List<BlockPos> enemyMarkers = new ArrayList<>();

    public GridPlacement(int gx, int gy, int gz, Rotation rotation, String poolPath, String templatePath) {
        this.gx = gx;
        this.gy = gy;
        this.gz = gz;
        this.rotation = rotation;
        this.roomType = poolPath;
        this.templatePath = templatePath;
    }

    /** Moves the room by whole cells; markers are harvested after the layout is centred. */
    public void translate(int dx, int dz) {
        gx += dx;
        gz += dz;
    }
}
