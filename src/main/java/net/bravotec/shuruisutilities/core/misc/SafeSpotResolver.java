package net.bravotec.shuruisutilities.core.misc;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Finds where an entity can stand near a point: two blocks of air over a block that is neither air
 * nor liquid. The column of the point is searched first, nearest height first, then the columns
 * around it ring by ring.
 */
public final class SafeSpotResolver {

    private SafeSpotResolver() {}

    /** How many rings of columns around the point are searched. */
    private static final int RADIUS = 8;

    /** A spot to stand on: the centre of the block the feet are in. */
    public static final class Result {
        public final double x;
        public final double y;
        public final double z;

        Result(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /** The safe spot nearest the point, or the point itself when there is none near. */
    public static Result resolve(ServerLevel level, double x, double y, double z) {
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        int bz = (int) Math.floor(z);
        for (int r = 0; r <= RADIUS; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only the ring at distance r; the inner columns were searched already.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    Integer feet = standingHeight(level, bx + dx, by, bz + dz);
                    if (feet != null) return new Result(bx + dx + 0.5, feet, bz + dz + 0.5);
                }
            }
        }
        return new Result(x, y, z);
    }

    /** The feet height in one column nearest to the given height, or null when the column has none. */
    private static Integer standingHeight(ServerLevel level, int x, int y, int z) {
        int min = level.m_141937_() + 1;
        int max = level.m_151558_() - 2;
        int start = Math.max(min, Math.min(max, y));
        for (int d = 0; start - d >= min || start + d <= max; d++) {
            if (start + d <= max && standable(level, x, start + d, z)) return start + d;
            if (d > 0 && start - d >= min && standable(level, x, start - d, z)) return start - d;
        }
        return null;
    }

    private static boolean standable(ServerLevel level, int x, int y, int z) {
        BlockState ground = level.m_8055_(new BlockPos(x, y - 1, z));
        if (ground.m_60795_() || !ground.m_60819_().m_76178_()) return false;
        return level.m_8055_(new BlockPos(x, y, z)).m_60795_() && level.m_8055_(new BlockPos(x, y + 1, z)).m_60795_();
    }
}
