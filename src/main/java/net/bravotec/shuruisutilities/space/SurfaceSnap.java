package net.bravotec.shuruisutilities.space;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** The spot on top of a column's sky-exposed surface. */
public final class SurfaceSnap {

    private SurfaceSnap() {}

    /**
     * The air block above the highest motion-blocking block of the column, or null when the column
     * has no ground or its top is a liquid.
     */
    public static BlockPos skyExposedSurface(ServerLevel level, int x, int z) {
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
        if (y <= level.m_141937_() || y >= level.m_151558_()) return null;
        BlockState ground = level.m_8055_(new BlockPos(x, y - 1, z));
        if (!ground.m_60819_().m_76178_()) return null;
        return new BlockPos(x, y, z);
    }
}
