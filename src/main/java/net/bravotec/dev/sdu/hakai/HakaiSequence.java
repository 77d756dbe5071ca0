package net.bravotec.dev.sdu.hakai;

import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.TriggerAnimationS2C;
import com.dragonminez.common.stats.StatsData;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.bravotec.dev.sdu.DmzNpc;
import net.bravotec.dev.sdu.registry.ModSounds;

/**
 * Hakai - a purple-dust finisher that permanently erases its target.
 *
 * <ol>
 *   <li><b>Cast</b> ({@link #start}) - requires permission level 2, resolves a target (your homing
 *       target if present, else the entity you're looking at), plays the charge pose on you, pins
 *       the target with STUN and zeroed motion, plays the Hakai sound at the target and hands the
 *       sequence to {@link HakaiManager}.</li>
 *   <li><b>Hold / Erase</b> ({@link HakaiManager}, driven each tick) - the target stays frozen
 *       until the erase tick, then is removed: players are permanently banned and disconnected,
 *       other entities are killed and discarded.</li>
 * </ol>
 */
public final class HakaiSequence {

    private HakaiSequence() {
    }

    /** Max cast range when falling back to a look-at target (no homing lock). */
    private static final int MAX_RANGE = 30;

    /** Animation played on the caster for the Hakai charge pose. */
    static final String BIGBANG_CAST_ANIM = "ki.bigbang_cast";

    /** Begins a cast. {@code caster} is the player casting; resolves their target itself. */
    public static void start(ServerPlayer caster, Level level, StatsData casterStats) {
        // Only a server level can cast. The pattern match also binds serverLevel for the rest of
        // the method.
        if (caster == null || level == null || level.f_46443_ || !(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Requires permission level 2.
        if (!caster.m_20310_(2)) {
            return;
        }

        LivingEntity target = resolveTarget(caster, serverLevel, casterStats);
        if (target == null) {
            caster.m_213846_(Component.m_237115_("message.dmz_ragnarok.npc.hakai.no_target"));
            return;
        }
        // resolveTarget already excludes the caster. This check keeps the freeze and erase off
        // them regardless.
        if (target == caster) {
            return; // never turn the caster to dust.
        }

        // Pose, freeze and sound happen once here, and the manager's first step repeats the pose
        // and freeze.
        playChargePose(caster);
        freezeTarget(target);

        // Sound plays at the target's position.
        try {
            serverLevel.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    ModSounds.HAKAI.get(), SoundSource.PLAYERS, 2.0F, 1.0F);
        } catch (Throwable t) {
            DmzNpc.LOGGER.debug("[{}] Could not play hakai sound: {}", "dmz_ragnarok", t.toString());
        }

        // Registration comes last, so every early return above leaves nothing running.
        HakaiManager.begin(caster, target);
        DmzNpc.LOGGER.info("[{}] Veyra's Hakai cast by {} on {}.",
                "dmz_ragnarok", caster.m_7755_().getString(), target.m_7755_().getString());
    }

    // -- Target resolution --------------------------------------------------

    /**
     * Resolves the Hakai target, prioritising the caster's homing target id, falling back to the
     * entity under the crosshair. Returns {@code null} when neither resolves.
     */
    private static LivingEntity resolveTarget(ServerPlayer caster, ServerLevel level, StatsData casterStats) {
        try {
            if (casterStats != null) {
                int lockedId = casterStats.getTechniques().getHomingTargetId();
                // Ids of 0 or below mean no lock. A locked target is taken at any distance within
                // this level, because MAX_RANGE applies only to the look fallback.
                if (lockedId > 0) {
                    Entity e = level.m_6815_(lockedId);
                    if (e instanceof LivingEntity le && le != caster && le.m_6084_()) {
                        return le;
                    }
                }
            }
        } catch (Throwable t) {
            // A failed lookup falls through to the look ray instead of failing the cast.
            DmzNpc.LOGGER.debug("[{}] Hakai homing lookup failed: {}", "dmz_ragnarok", t.toString());
        }
        LivingEntity looked = lookTarget(caster, level, MAX_RANGE);
        return (looked != null && looked != caster && looked.m_6084_()) ? looked : null;
    }

    /**
     * The nearest living entity within {@code range} blocks along the player's look ray, or
     * {@code null}. Hitboxes are slightly inflated so a target near the look line still resolves.
     */
    private static LivingEntity lookTarget(Player player, Level level, double range) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20252_(1.0F);
        Vec3 end = eye.m_82549_(look.m_82490_(range));
        // The broad-phase box is the caster's hitbox swept the full range along the look vector,
        // then grown by 1 block. This gives the per-candidate ray test below every entity near the
        // ray.
        AABB sweep = player.m_20191_().m_82369_(look.m_82490_(range)).m_82400_(1.0D);

        LivingEntity best = null;
        // Distances are squared, so range 30 starts the bound at 900, and a hit exactly 30 blocks
        // away is rejected.
        double bestDistSq = range * range;
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, sweep,
                e -> e != player && e.m_6084_() && e.m_6087_() && !e.m_5833_())) {
            // Inflating by 0.3 lets a ray passing just beside a hitbox still count.
            AABB box = candidate.m_20191_().m_82400_(0.3D);
            Optional<Vec3> hit = box.m_82371_(eye, end);
            if (hit.isPresent()) {
                double d = eye.m_82557_(hit.get());
                // This keeps the nearest entry point along the ray, not the nearest entity centre.
                if (d < bestDistSq) {
                    bestDistSq = d;
                    best = candidate;
                }
            }
        }
        return best;
    }

    // -- Pose / freeze ------------------------------------------------------

    // Plays the big-bang cast animation on the caster and everyone tracking them.
    static void playChargePose(ServerPlayer caster) {
        try {
            TriggerAnimationS2C packet = new TriggerAnimationS2C(
                    caster.m_20148_(), TriggerAnimationS2C.AnimationType.KI_ANIMATION, 1, -1,
                    BIGBANG_CAST_ANIM);
            NetworkHandler.sendToTrackingEntityAndSelf(packet, caster);
        } catch (Throwable t) {
            DmzNpc.LOGGER.debug("[{}] Could not play Hakai charge pose: {}", "dmz_ragnarok", t.toString());
        }
    }

    static void stopChargePose(ServerPlayer caster) {
        try {
            TriggerAnimationS2C packet = new TriggerAnimationS2C(caster.m_20148_(),
                    TriggerAnimationS2C.AnimationType.KI_ANIMATION_STOP, 0, -1, "");
            NetworkHandler.sendToTrackingEntityAndSelf(packet, caster);
        } catch (Throwable t) {
            DmzNpc.LOGGER.debug("[{}] Could not stop Hakai charge pose: {}", "dmz_ragnarok", t.toString());
        }
    }

    /** Freezes the target for the cast: applies STUN for 210 ticks and zeroes motion now. */
    static void freezeTarget(LivingEntity target) {
        try {
            // 210 ticks outlasts the manager's 209-step run. The effect has amplifier 0, is not
            // ambient and shows no particles.
            target.m_7292_(new MobEffectInstance(
                    MainEffects.STUN.get(), 210, 0, false, false));
        } catch (Throwable t) {
            DmzNpc.LOGGER.debug("[{}] Could not apply Hakai STUN: {}", "dmz_ragnarok", t.toString());
        }
        hardFreeze(target);
    }

    /** Re-zero velocity so the target stays pinned in place for the whole cast. */
    static void hardFreeze(LivingEntity target) {
        try {
            // Velocity is cleared only per call, so the manager calls this on every step until the
            // erase.
            target.m_20334_(0.0D, 0.0D, 0.0D);
            // mark the motion change for syncing to clients.
            target.f_19864_ = true;
        } catch (Throwable ignored) {
        }
    }
}
