package net.bravotec.dev.shuruis_raid_bosses.rift;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Detects whether a flat, uniform arena floor has been stamped into the
 * terrain around a centre point, by sampling the surface on rings inside the
 * footprint and on one ring outside it. Performs no world writes.
 */
public final class RiftLegacyArena {

    /** Depth below the centre where the floor surface is probed. */
    private static final int STAMP_DROP = 1;

    /** Concentric rings inside the footprint to sample, in blocks. */
    private static final int[] INSIDE_RINGS = {0, 12, 24, 34};

    /** Ring outside the footprint, used to check the flat plane does not continue beyond it. */
    private static final int OUTSIDE_RING = 52;

    /** Unit vectors: four axes and four diagonals. */
    private static final double DIAGONAL = Math.sqrt(0.5);
    /**
     * The diagonals have unit length, so diagonal samples sit at the ring distance. Ring 34 rounds
     * to (24, 24), and the outside ring 52 rounds to (37, 37).
     */
    private static final double[][] DIRECTIONS = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1},
            {DIAGONAL, DIAGONAL}, {DIAGONAL, -DIAGONAL}, {-DIAGONAL, DIAGONAL}, {-DIAGONAL, -DIAGONAL},
    };

    /** Minimum share of inside samples whose surface sits at the probe plane. */
    private static final double INSIDE_FLAT_MIN = 0.8;
    /** Maximum share of outside samples whose surface may still sit at the probe plane. */
    private static final double OUTSIDE_FLAT_MAX = 0.3;
    /** Minimum share of inside samples made of the single most common block. */
    private static final double INSIDE_UNIFORM_MIN = 0.7;

    private RiftLegacyArena() {}

    /**
     * True iff the arena floor appears stamped at this plane. Three gates:
     *
     * <ol>
     *   <li><b>Inside flat rate ≥ {@value #INSIDE_FLAT_MIN}</b> — inside samples
     *       have their surface at the probe plane;</li>
     *   <li><b>Material uniformity ≥ {@value #INSIDE_UNIFORM_MIN}</b> — the most
     *       common block at that plane, as a share of all inside samples;</li>
     *   <li><b>Outside flat rate ≤ {@value #OUTSIDE_FLAT_MAX}</b> — the ring
     *       beyond the footprint is mostly not at the probe plane.</li>
     * </ol>
     *
     * Null arguments or any failure while sampling return {@code false}.
     */
    public static boolean isStamped(ServerLevel level, BlockPos centre) {
        if (level == null || centre == null) {
            return false;
        }
        try {
            // The floor is probed one below the centre, so the centre should stand on the floor.
            int plane = centre.m_123342_() - STAMP_DROP;
            Map<String, Integer> matCounts = new HashMap<>();
            int insideTotal = 0;
            int insideSurfaceAtPlane = 0;
            for (int ring : INSIDE_RINGS) {
                // Ring 0 is sampled once, not eight times, giving 1 + 3 × 8 = 25 inside samples.
                for (double[] d : (ring == 0 ? new double[][]{{0, 0}} : DIRECTIONS)) {
                    int x = centre.m_123341_() + (int) Math.round(d[0] * ring);
                    int z = centre.m_123343_() + (int) Math.round(d[1] * ring);
                    insideTotal++;
                    if (surfaceIsAt(level, x, z, plane)) {
                        insideSurfaceAtPlane++;
                        BlockPos p = new BlockPos(x, plane, z);
                        BlockState s = level.m_8055_(p);
                        // Only samples whose surface is at the plane contribute a material.
                        String key = s.m_60734_().m_7705_();
                        matCounts.merge(key, 1, Integer::sum);
                    }
                }
            }
            if (insideTotal == 0) return false;
            double pasteRate = (double) insideSurfaceAtPlane / insideTotal;
            // With 25 samples, at least 20 must be at the plane.
            if (pasteRate < INSIDE_FLAT_MIN) return false;
            int dominantCount = matCounts.values().stream().mapToInt(Integer::intValue).max().orElse(0);
            // Divides by all inside samples, not just those at the plane, so off-plane samples
            // count against uniformity. At least 18 of 25 must share one block.
            double uniformity = (double) dominantCount / (double) insideTotal;
            if (uniformity < INSIDE_UNIFORM_MIN) return false;

            // The ring outside the footprint must mostly not be at the probe plane.
            int outsidePersists = 0;
            int outsideTotal = 0;
            for (double[] d : DIRECTIONS) {
                int x = centre.m_123341_() + (int) Math.round(d[0] * OUTSIDE_RING);
                int z = centre.m_123343_() + (int) Math.round(d[1] * OUTSIDE_RING);
                outsideTotal++;
                if (surfaceIsAt(level, x, z, plane)) outsidePersists++;
            }
            if (outsideTotal == 0) return false;
            double outsideRate = (double) outsidePersists / outsideTotal;
            // Of 8 outside samples, at most 2 may be at the plane (2/8 = 0.25; 3/8 = 0.375 fails).
            return outsideRate <= OUTSIDE_FLAT_MAX;
        } catch (Throwable ignored) {
            // Sampling failed — treat as "not stamped".
            return false;
        }
    }

    /**
     * Whether the surface is at plane {@code y}: a solid, non-barrier block at
     * {@code y} and, at {@code y + 1}, a barrier or a block without collision.
     */
    private static boolean surfaceIsAt(ServerLevel level, int x, int z, int y) {
        BlockPos here = new BlockPos(x, y, z);
        BlockPos above = new BlockPos(x, y + 1, z);
        BlockState hereState = level.m_8055_(here);
        // A barrier at the plane is rejected, but one above it is accepted, so a barrier roof or
        // wall still reads as open above the floor.
        if (hereState.m_60713_(Blocks.f_50375_) || hereState.m_60812_(level, here).m_83281_()) {
            return false;
        }
        BlockState aboveState = level.m_8055_(above);
        return aboveState.m_60713_(Blocks.f_50375_) || aboveState.m_60812_(level, above).m_83281_();
    }

}
