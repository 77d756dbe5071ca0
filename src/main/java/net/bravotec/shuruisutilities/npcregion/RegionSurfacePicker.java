package net.bravotec.shuruisutilities.npcregion;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Finds a spot on the open surface inside an NPC region: random columns of its boxes (larger boxes
 * more often), the first free block above the top solid one, within the box's height, open to the
 * sky and, unless water is allowed, not on water. Natural ground wins; any other clear spot is the
 * second choice; the centre of the primary box is the last resort.
 */
public final class RegionSurfacePicker {
    private RegionSurfacePicker() {}

    private static final int ATTEMPTS = 24;

    /**
     * The outcome: {@code pos} is where to stand or place (null if nothing fits), {@code breakdown}
     * counts why columns were turned down.
     */
    public record Search(BlockPos pos, boolean secondChoice, boolean fallback, int attempts, String breakdown) {}

    public static Search search(ServerLevel level, NpcRegion region, boolean allowWater) {
        Map<String, Integer> rejected = new LinkedHashMap<>();
        if (region == null || region.boxes.isEmpty()) return new Search(null, false, false, 0, "no boxes");
        RandomSource random = level.m_213780_();
        long total = 0;
        for (NpcRegion.Box b : region.boxes) total += (long) (b.maxX - b.minX + 1) * (b.maxZ - b.minZ + 1);
        BlockPos second = null;
        for (int attempt = 1; attempt <= ATTEMPTS; attempt++) {
            NpcRegion.Box box = pickBox(region, random, total);
            int x = box.minX + random.m_188503_(box.maxX - box.minX + 1);
            int z = box.minZ + random.m_188503_(box.maxZ - box.minZ + 1);
            String why = check(level, box, x, z, allowWater);
            if (why == null) {
                BlockPos pos = surface(level, x, z);
                if (GroundBlocks.isPreferredGround(level.m_8055_(pos.m_7495_())))
                    return new Search(pos, false, false, attempt, breakdown(rejected));
                if (second == null) second = pos;
                why = "not natural ground";
            }
            rejected.merge(why, 1, Integer::sum);
        }
        if (second != null) return new Search(second, true, false, ATTEMPTS, breakdown(rejected));
        NpcRegion.Box p = region.primary();
        int cx = (p.minX + p.maxX) / 2, cz = (p.minZ + p.maxZ) / 2;
        if (check(level, p, cx, cz, true) == null) return new Search(surface(level, cx, cz), false, true, ATTEMPTS, breakdown(rejected));
        return new Search(null, false, false, ATTEMPTS, breakdown(rejected));
    }

    /** Whether nothing solid stands above the block. */
    public static boolean isOpenToSky(ServerLevel level, BlockPos pos) {
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_()) <= pos.m_123342_();
    }

    private static BlockPos surface(ServerLevel level, int x, int z) {
        return new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z), z);
    }

    /** Why a column is no good, or null when its surface is usable. */
    private static String check(ServerLevel level, NpcRegion.Box box, int x, int z, boolean allowWater) {
        BlockPos pos = surface(level, x, z);
        if (pos.m_123342_() <= level.m_141937_()) return "no ground";
        if (pos.m_123342_() < box.minY || pos.m_123342_() > box.maxY) return "surface outside the box height";
        BlockState ground = level.m_8055_(pos.m_7495_());
        if (!allowWater && !ground.m_60819_().m_76178_()) return "water";
        if (!level.m_8055_(pos).m_60795_() || !isOpenToSky(level, pos)) return "covered";
        return null;
    }

    private static NpcRegion.Box pickBox(NpcRegion region, RandomSource random, long total) {
        long roll = total <= 0 ? 0 : (long) (random.m_188501_() * total);
        for (NpcRegion.Box b : region.boxes) {
            roll -= (long) (b.maxX - b.minX + 1) * (b.maxZ - b.minZ + 1);
            if (roll < 0) return b;
        }
        return region.boxes.get(region.boxes.size() - 1);
    }

    private static String breakdown(Map<String, Integer> rejected) {
        if (rejected.isEmpty()) return "no rejections";
        StringBuilder sb = new StringBuilder();
        rejected.forEach((why, n) -> sb.append(sb.length() == 0 ? "" : ", ").append(n).append("x ").append(why));
        return sb.toString();
    }
}
