package net.bravotec.dev.sdu.hakai;

import com.dragonminez.common.init.MainEffects;
import com.mojang.authlib.GameProfile;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.UserBanList;
import net.minecraft.server.players.UserBanListEntry;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.bravotec.dev.sdu.DmzNpc;

import org.joml.Vector3f;

/**
 * Drives a cast to completion, server-side.
 *
 * <ul>
 *   <li>From cast until {@link #ERASE_TICK} the target is hard-frozen each tick (motion zeroed).</li>
 *   <li>On {@link #ERASE_TICK} the target is erased: a brief dust burst at their position, then
 *       they're permanently banned and disconnected if they're a player, or killed + discarded if
 *       they're any other entity.</li>
 *   <li>The sequence ends at {@link #END_TICK}, or earlier once the erased target is gone.</li>
 * </ul>
 *
 * <p>Every external call is wrapped in try/catch so a failing call never crashes the server.
 */
@Mod.EventBusSubscriber
public final class HakaiManager {

    /**
     * Ticks count from 0 at cast, so the erase runs on the 196th step of the sequence, and the
     * target is not frozen on that step.
     */
    private static final int ERASE_TICK = 195;
    /**
     * At most 209 steps run (ticks 0 to 208). The 210-tick STUN applied at cast outlasts this, and
     * cleanup removes it early.
     */
    private static final int END_TICK = 209;

    /**
     * A copy-on-write list lets begin() add and the tick loop remove during iteration. The
     * iterator reads a snapshot, so neither throws ConcurrentModificationException, and a sequence
     * added mid-tick starts on the next tick.
     */
    private static final List<Active> ACTIVE = new CopyOnWriteArrayList<>();

    private HakaiManager() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Server ticks fire both a START and an END phase. Filtering to END steps each sequence
        // once per tick.
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;

        Iterator<Active> it = ACTIVE.iterator();
while (it.hasNext()) {
    Active a = it.next();
    try {
        // Removal goes through the list, not the iterator, because copy-on-write iterators reject
        // remove(). Active keeps identity equality, so only this sequence is dropped.
        if (!step(a)) {
            cleanup(a);
            ACTIVE.remove(a);
        }
    } catch (Throwable t) {
        DmzNpc.LOGGER.warn("[{}] Hakai sequence errored, cleaning up: {}",
                "dmz_ragnarok", t.toString());
        cleanup(a);
        ACTIVE.remove(a);
    }
        }
    }

    /**
     * Registers a freshly-cast sequence.
     */
    static void begin(ServerPlayer caster, LivingEntity target) {
        ACTIVE.add(new Active(caster, target));
    }

    // -----------------------------------------------------------------------

    private static boolean step(Active a) {
        // A caster who fails this check ends the sequence, even before the erase, and cleanup then
        // releases the target.
        if (a.caster == null || a.caster.m_9232_() || !a.caster.m_6084_()) return false;
        if (a.target == null || targetGone(a.target)) return false;

        // The pose packet is resent on every tick of the run.
        HakaiSequence.playChargePose(a.caster);
        // Keep the target pinned every tick until the erase tick.
        if (a.tick < ERASE_TICK) HakaiSequence.hardFreeze(a.target);

        // The erased flag also drives the early end in the return below.
        if (a.tick == ERASE_TICK && !a.erased) {
            erase(a);
            a.erased = true;
        }
        a.tick++;
        // After the erase at tick 195 the counter reads 196. If the target is already gone, the
        // sequence ends now rather than running on to 209.
        return a.tick < END_TICK && !(a.erased && targetGone(a.target));
    }

    /**
     * Whether the target can no longer be interacted with (a player who disconnected, or an entity
     * that died or was removed). Used to end the sequence cleanly.
     */
    private static boolean targetGone(LivingEntity target) {
        // Players get only this one check, so a player who fails just the liveness test still
        // counts as present.
        if (target instanceof ServerPlayer player) return player.m_9232_();
        return target.m_213877_() || !target.m_6084_();
    }

    private static void erase(Active a) {
        LivingEntity target = a.target;
        // Returning here leaves the target untouched, yet step still marks the sequence erased.
        // Cleanup later clears STUN and unhides a target that is still present.
        if (!(target.m_9236_() instanceof ServerLevel level)) return;

        // Position and size are read before anything below can remove the target.
        double x = target.m_20185_(), y = target.m_20186_(), z = target.m_20189_();
        double w = target.m_20205_(), h = target.m_20206_();

        // Purple dust burst at the target, just before they're removed.
        try {
            // This spawns 120 particles centred at half height, spread by the width horizontally
            // and by half the height vertically. A 0.6 by 1.8 target gets its centre at y+0.9 and
            // spreads of 0.6, 0.9 and 0.6.
            level.m_8767_(new DustParticleOptions(new Vector3f(0.66f, 0.0f, 0.9f), 1.6f),
                    x, y + h * 0.5, z, 120, w, h * 0.5, w, 0.02);
        } catch (Throwable t) {
            DmzNpc.LOGGER.debug("[{}] Hakai particles failed: {}", "dmz_ragnarok", t.toString());
        }

        // Hide the target.
        try {
            target.m_6842_(true);
        } catch (Throwable ignored) {
        }

        if (target instanceof ServerPlayer player) {
            try {
                // Permanent ban, then disconnect with the erased message.
                MinecraftServer server = level.m_7654_();
                UserBanList banList = server.m_6846_().m_11295_();
                GameProfile gp = player.m_36316_();
                if (!banList.m_11406_(gp)) {     // idempotent across repeated casts
                    // The null expiry makes this ban permanent.
                    banList.m_11381_(new UserBanListEntry(gp, null, "Veyra's Hakai", null,
                            "Erased from existence."));
                }
                player.f_8906_.m_9942_(Component.m_237115_("message.dmz_ragnarok.npc.hakai.erased"));
                DmzNpc.LOGGER.info("[{}] Veyra's Hakai erased and permanently banned {}.",
                        "dmz_ragnarok", player.m_7755_().getString());
            } catch (Throwable t) {
                // On failure the player stays online and hidden until the sequence ends, when
                // cleanup finds them present and restores them.
                DmzNpc.LOGGER.warn("[{}] Hakai ban/kick failed for {}: {}", "dmz_ragnarok",
                        player.m_7755_().getString(), t.toString());
            }
        } else {
            try {
                // Kill, then discard if the entity is still present.
                target.m_6074_();
                // If the kill left the entity present, discarding it lets step see the target as
                // gone and end early.
                if (!target.m_213877_()) target.m_146870_();
                DmzNpc.LOGGER.info("[{}] Veyra's Hakai erased entity {}.", "dmz_ragnarok",
                        target.m_7755_().getString());
            } catch (Throwable t) {
                DmzNpc.LOGGER.warn("[{}] Hakai kill failed for {}: {}", "dmz_ragnarok",
                        target.m_7755_().getString(), t.toString());
            }
        }
    }

    /**
     * Stops the cast pose and releases the target so we never strand a frozen, hidden entity
     * if the sequence ends before the erase.
     */
    private static void cleanup(Active a) {
        try {
            if (a.caster != null) HakaiSequence.stopChargePose(a.caster);
        } catch (Throwable ignored) {
        }
        try {
            LivingEntity t = a.target;
            // Only a target that is still present is restored, so an erased one is skipped.
            if (t != null && !targetGone(t) && t.m_6084_()) {
                t.m_21195_(MainEffects.STUN.get());
                t.m_6842_(false);
            }
        } catch (Throwable ignored) {
        }
    }

    private static final class Active {
        final ServerPlayer caster;
        final LivingEntity target;
        int tick;
        boolean erased;

        Active(ServerPlayer caster, LivingEntity target) {
            this.caster = caster;
            this.target = target;
        }
    }
}
