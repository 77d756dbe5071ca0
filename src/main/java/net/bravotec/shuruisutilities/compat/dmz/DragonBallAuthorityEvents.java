/*
 * Routes Forge server events into the dragon ball authority and the one-shot rescatter code. The
 * end phase of each server tick drives the authority's tick, and dragon ball placements and chunk
 * loads on server levels are reported to it. Server start runs the authority's reconcile, then the
 * one-shot start step. A logging-in server player is passed to the one-shot confiscation check.
 */
package net.bravotec.shuruisutilities.compat.dmz;

import com.dragonminez.common.init.block.custom.DragonBallBlock;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Server-wide glue: forwards dragon-ball related world events to
 * {@link DragonBallAuthority} and {@link DragonBallOneShot}.
 *
 * <p>Every handler swallows anything thrown, so a failure here never reaches
 * the game.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class DragonBallAuthorityEvents {

    private DragonBallAuthorityEvents() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Server ticks fire in both START and END phases; keeping only END runs the authority tick
        // once per server tick instead of twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        try {
            DragonBallAuthority.tick(ServerLifecycleHooks.getCurrentServer());
        } catch (Throwable t) {
            // Deliberately silent: this fires every tick.
        }
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        try {
            // Nothing is reported while the authority is inactive or when the level is not a
            // ServerLevel.
            if (!DragonBallAuthority.active() || !(event.getLevel() instanceof ServerLevel)) {
                return;
            }
            // Only blocks that are DragonBallBlock instances count; their ball set id and the
            // placement position go to the authority.
            Block block = event.getPlacedBlock().m_60734_();
            if (block instanceof DragonBallBlock ball) {
                DragonBallAuthority.onPlayerPlaced(ball.getBallSetId(), event.getPos());
            }
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        try {
            // The pattern binding both filters out non-server levels and supplies the ServerLevel
            // that the authority needs.
            if (!(event.getLevel() instanceof ServerLevel level)) {
                return;
            }
            ChunkAccess chunk = event.getChunk();
            DragonBallAuthority.onChunkLoad(level, chunk.m_7697_());
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Reconcile and rescatter sit in separate try blocks, so a failed reconcile still lets the
        // rescatter run.
        try {
            DragonBallAuthority.runReconcile(event.getServer());
        } catch (Throwable ignored) {
        }
        // The one shot rescatter.
        try {
            DragonBallOneShot.runAtStart(event.getServer());
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Runs the one shot confiscation check for the joining player.
        try {
            // Only ServerPlayer entities are checked; the server comes from the lifecycle hooks,
            // not from the event.
            if (event.getEntity() instanceof ServerPlayer player) {
                DragonBallOneShot.onPlayerReady(ServerLifecycleHooks.getCurrentServer(), player);
            }
        } catch (Throwable ignored) {
        }
    }
}
