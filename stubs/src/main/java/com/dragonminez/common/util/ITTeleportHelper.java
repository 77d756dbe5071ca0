// Stand-in for DragonMineZ's instant-transmission teleport helper.
package com.dragonminez.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Finds where a teleporting player can stand. */
public final class ITTeleportHelper {

    private ITTeleportHelper() {}

    /**
     * The nearest spot in the column, first at or above the wanted one, then below it, with solid
     * ground under two free blocks; the column's surface when there is none.
     */
    public static BlockPos findSafeTeleportPos(ServerLevel level, BlockPos wanted) {
        int x = wanted.m_123341_();
        int z = wanted.m_123343_();
        int y0 = Math.max(level.m_141937_() + 1, Math.min(wanted.m_123342_(), level.m_151558_() - 2));
        for (int y = y0; y < level.m_151558_() - 1; y++) {
            if (standable(level, x, y, z)) return new BlockPos(x, y, z);
        }
        for (int y = y0 - 1; y > level.m_141937_(); y--) {
            if (standable(level, x, y, z)) return new BlockPos(x, y, z);
        }
        return new BlockPos(x, level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
    }

    private static boolean standable(ServerLevel level, int x, int y, int z) {
        return level.m_8055_(new BlockPos(x, y - 1, z)).m_60734_().isSolid()
                && level.m_8055_(new BlockPos(x, y, z)).m_60795_()
                && level.m_8055_(new BlockPos(x, y + 1, z)).m_60795_();
    }
}
