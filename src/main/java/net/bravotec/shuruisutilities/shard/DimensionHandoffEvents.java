package net.bravotec.shuruisutilities.shard;

import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.dragonminez.common.util.ITTeleportHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Hand a player bound for a dimension another shard hosts to that shard, and land a cross-shard
 * player somewhere sensible when they log in carrying a dimension handoff.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class DimensionHandoffEvents {

    private DimensionHandoffEvents() {}

    private static final String OTHERWORLD = "dragonminez:otherworld";

    /** A fixed arrival point in Otherworld. */
    private static final BlockPos OTHERWORLD_ARRIVAL = new BlockPos(0, 41, 10);

    /**
     * The surface of this column, loading its chunk first, or {@code null} when nothing is there
     * above the bottom of the world.
     */
    private static BlockPos groundAt(ServerLevel level, int guessedX, int guessedZ) {
        // >> 4 turns block coordinates into chunk coordinates and floors negatives. Example: x 100
        // is chunk 6, and x -1 is chunk -1.
        level.m_6325_(guessedX >> 4, guessedZ >> 4);
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, guessedX, guessedZ);
        // A top at or below the world's bottom means the column is empty, for example void.
        if (top <= level.m_141937_()) return null;
        return new BlockPos(guessedX, top, guessedZ);
    }

    /**
     * The configured space pod landing spot for this dimension, or {@code null} if there is none or
     * the destinations cannot be read.
     */
    private static BlockPos podLandingFor(ResourceKey<Level> dim) {
        try {
            List<SpacePodDestinationDefinition> dests = SpacePodDestinationRegistry.getServerDestinations();
            if (dests == null) return null;
            String id = dim.m_135782_().toString();
            for (SpacePodDestinationDefinition d : dests) {
                // The first destination for this dimension with all three coordinates wins.
                // Entries missing any coordinate are skipped.
                if (id.equals(d.dimension()) && d.x() != null && d.y() != null && d.z() != null) {
                    return BlockPos.m_274561_(d.x(), d.y(), d.z());
                }
            }
            return null;
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not read space pod destinations: {}", t.toString());
            return null;
        }
    }

    /** A player bound for a dimension that another server of the network hosts goes to that server instead, and lands there. */
    @SubscribeEvent
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && DimensionHandoff.handOff(player, event.getDimension().m_135782_().toString(), null)) {
            event.setCanceled(true);
        }
    }

    /** LOW priority, so the other login handlers run first. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players with a pending handoff are handled. Everyone else logs in untouched.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!DimensionHandoff.isPending(player)) return;
        complete(player);
    }

    private static void complete(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        ResourceKey<Level> dim = DimensionHandoff.dimension(player);
        try {
            // An expired or unreadable handoff moves nobody. The finally block still clears it.
            if (server == null || dim == null || DimensionHandoff.expired(player)) return;

            // A dimension this server does not host is dropped rather than forwarded again.
            if (!ShardDimensions.hosts(dim)) {
                LoggingHandler.sulog.warn("[shard] {} arrived carrying a dimension handoff into {}, which this server"
                        + " does not host; dropping the intent and leaving them where they loaded rather"
                        + " than forwarding again.", player.m_36316_().getName(), dim.m_135782_());
                return;
            }

            ServerLevel level = server.m_129880_(dim);
            // A dimension that is hosted but not loaded is also dropped, and the handoff is
            // cleared.
            if (level == null) return;

            if (DimensionHandoff.hasPosition(player)) {
                double x = DimensionHandoff.x(player);
                double y = DimensionHandoff.y(player);
                double z = DimensionHandoff.z(player);
                float yaw = DimensionHandoff.yaw(player);
                float pitch = DimensionHandoff.pitch(player);

                // Honour the carried position, moved to a safe spot near it.
                BlockPos safe = ITTeleportHelper.findSafeTeleportPos(level, BlockPos.m_274561_(x, y, z));
                // Adding 0.5 centres the player on the block, and the carried yaw and pitch are
                // kept.
                player.m_8999_(level, safe.m_123341_() + 0.5, safe.m_123342_(), safe.m_123343_() + 0.5, yaw, pitch);
                LoggingHandler.sulog.info("[shard] Completed a dimension handoff for {} into {} at {} {} {}.",
                        player.m_36316_().getName(), dim.m_135782_(),
                        safe.m_123341_(), safe.m_123342_(), safe.m_123343_());
            } else {
                // No position was carried. In order: the Otherworld arrival point, the space pod
                // landing spot, the ground under their arrival column, then the world border centre.
                BlockPos anchor;
                String how;

                if (OTHERWORLD.equals(dim.m_135782_().toString())) {
                    anchor = OTHERWORLD_ARRIVAL;
                    how = "DragonMineZ's Otherworld arrival point";
                } else {
                    BlockPos podLanding;
                    BlockPos column;
                    if ((podLanding = podLandingFor(dim)) != null) {
                        // Take the ground in the landing spot's column when there is any.
                        BlockPos corrected = groundAt(level, podLanding.m_123341_(), podLanding.m_123343_());
                        // If the landing column has no ground, the configured pod height is used
                        // as is.
                        anchor = corrected != null ? corrected : podLanding;
                        how = "the space pod landing spot for this world";
                    } else if ((column = groundAt(level, player.m_146903_(), player.m_146907_())) != null) {
                        anchor = column;
                        how = "the ground under their arrival point";
                    } else {
                        // The border centre is floored to a block, so -0.5 becomes -1.
                        int cx = (int) Math.floor(level.m_6857_().m_6347_());
                        int cz = (int) Math.floor(level.m_6857_().m_6345_());
                        BlockPos centre = groundAt(level, cx, cz);
                        // With no ground at the centre, the column is kept at the height m_5736_()
                        // gives.
                        anchor = centre != null ? centre : new BlockPos(cx, level.m_5736_(), cz);
                        how = centre != null ? "the ground at the world border centre"
                                : "the world border centre (no ground found)";
                    }
                }

                // Let DragonMineZ find a safe spot near the anchor.
                BlockPos safe = ITTeleportHelper.findSafeTeleportPos(level, anchor);
                player.m_8999_(level, safe.m_123341_() + 0.5, safe.m_123342_(), safe.m_123343_() + 0.5,
                        player.m_146908_(), player.m_146909_());
                // Set to 0 only on this path. The carried-position path leaves it unchanged.
                player.f_19789_ = 0;

                LoggingHandler.sulog.info("[shard] Completed a dimension handoff for {} into {} at {} {} {} (no carried position, placed at {}).",
                        player.m_36316_().getName(), dim.m_135782_(), safe.m_123341_(), safe.m_123342_(), safe.m_123343_(), how);
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not place {} on dimension handoff arrival: {}",
                    player.m_36316_().getName(), t.toString());
        } finally {
            // Runs on every path, including early returns and failures, so a handoff is attempted
            // at most once.
            DimensionHandoff.clear(player);
        }
    }
}
