package net.bravotec.shuruisutilities.ritual;

import com.dragonminez.server.events.DragonBallsHandler;
import com.dragonminez.server.world.data.DragonBallSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.bravotec.shuruisutilities.space.SurfaceSnap;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/** Places the dragon idol at a fresh spot and syncs the radar to it. */
public final class ShenronIdolSpawner {

    private ShenronIdolSpawner() {}

    /** Minimum blocks away from the centre the idol is placed. */
    private static final int MIN_DISTANCE = 400;
    /** Upper bound (exclusive) of the distance from the centre. */
    private static final int MAX_DISTANCE = 1_600;
    /** The pending-ball slot the radar reads for the idol. */
    private static final int RADAR_STAR = 1;

    /** The DragonMineZ Namek dimension. */
    private static final ResourceKey<Level> NAMEK =
            ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dragonminez", "namek"));

    /**
     * Pick a random spot, point the radar's pending slot at it, and place the idol block there if
     * its chunk is loaded and it has a sky-exposed surface.
     *
     * <p>The direction is random and the distance lies between {@link #MIN_DISTANCE} and
     * {@link #MAX_DISTANCE}, measured from the wisher in their own world, or from the world spawn
     * on Namek.
     *
     * @return where the idol was placed or is pending, or {@code null} if it could not be scattered.
     */
    public static BlockPos scatter(ServerPlayer player, String setId) {
        try {
            if (player == null || setId == null || setId.isEmpty()) return null;

            // Only the set id "namek", in any case, goes to the Namek dimension. Every other id
            // uses the wisher's current level.
            boolean namek = "namek".equalsIgnoreCase(setId);
            ServerLevel level = namek
                    ? (player.m_20194_() == null ? null : player.m_20194_().m_129880_(NAMEK))
                    : player.m_284548_();
            // Also reached when the player has no server.
            if (level == null) {
                LoggingHandler.sulog.warn("[ritual] No Namek dimension on this server; no {} idol placed", setId);
                return null;
            }

            // Distance is measured from the wisher in their own world and from the world spawn
            // where the wisher is not standing.
            BlockPos centre = level == player.m_9236_() ? player.m_20183_() : level.m_220360_();
            // The angle is uniform over a full circle, in radians.
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            // The distance lies in [400, 1600): 400 plus a value below 1200. Math.max keeps the
            // bound at least 1 if MAX_DISTANCE is set no higher than MIN_DISTANCE, and the
            // distance is then always MIN_DISTANCE.
            int distance = MIN_DISTANCE + level.f_46441_.m_188503_(Math.max(1, MAX_DISTANCE - MIN_DISTANCE));
            // Example: angle 0 and distance 400 give x = centre x + 400 with z unchanged. Each
            // axis is rounded separately, so the true distance can be off by under a block.
            int x = centre.m_123341_() + (int) Math.round(Math.cos(angle) * distance);
            int z = centre.m_123343_() + (int) Math.round(Math.sin(angle) * distance);
            // Y stays 0 because only the column matters here. The height comes from SurfaceSnap
            // below.
            BlockPos target = new BlockPos(x, 0, z);

            // Pending is always written, so the radar points at the spot even if the block is not
            // placed yet.
            var data = DragonBallSavedData.get(level);
            // If there is no pending list or no slot 1, nothing is written. The data is still
            // marked and the radar still synced.
            var pending = data.getPendingBalls(setId);
            if (pending != null) {
                var slot = pending.get(RADAR_STAR);
                // Clearing first leaves exactly one target in the slot, replacing any earlier
                // spot.
                if (slot != null) { slot.clear(); slot.add(target); }
            }
            data.m_77762_();
            // Push the updated pending slot to the radars.
            DragonBallsHandler.syncRadar(level);

            // The block is placed only when this check passes. Otherwise the spot stays pending.
            if (level.m_46749_(target)) {
                // Place on the sky-exposed surface so the idol does not land on a cave ceiling.
                BlockPos surface = SurfaceSnap.skyExposedSurface(level, x, z);
                if (surface != null) {
                    level.m_46597_(surface, stateFor(namek));
                    LoggingHandler.sulog.info("[ritual] {} idol placed at {} in {}",
                            namek ? "Porunga" : "Shenron", surface, level.m_46472_().m_135782_());
                    return surface;
                }
            }
            LoggingHandler.sulog.info("[ritual] {} idol pending at {} in {} (chunk not loaded or no sky here)",
                    namek ? "Porunga" : "Shenron", target, level.m_46472_().m_135782_());
            // A pending spot is returned with Y 0, while a placed one carries its surface Y.
            return target;
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[ritual] Could not scatter the idol: {}", t.toString());
            return null;
        }
    }

    /**
     * Both dragons share one block and differ only by the DRAGON property: Porunga for Namek,
     * Shenron otherwise.
     */
    private static BlockState stateFor(boolean namek) {
        return ShenronIdol.BLOCK.get().m_49966_()
                .m_61124_(ShenronIdolBlock.DRAGON,
                        namek ? ShenronIdolBlock.IdolDragon.PORUNGA : ShenronIdolBlock.IdolDragon.SHENRON);
    }
}
