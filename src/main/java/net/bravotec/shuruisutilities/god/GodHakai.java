package net.bravotec.shuruisutilities.god;

import com.dragonminez.common.init.entities.MastersEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.bravotec.shuruisutilities.compat.customnpcs.CnpcCombat;
import net.bravotec.shuruisutilities.compat.dmz.ChargeState;
import net.bravotec.shuruisutilities.compat.dmz.ChargingProjectile;
import net.bravotec.shuruisutilities.compat.dmz.DragonBossLookup;
import net.bravotec.shuruisutilities.compat.dmz.HakaiPresentation;
import net.bravotec.shuruisutilities.compat.raidbosses.RaidBossBridge;
import net.bravotec.shuruisutilities.dragons.DragonEffectTicker;
import net.bravotec.shuruisutilities.dragons.MoveChargeTracker;
import net.bravotec.shuruisutilities.energy.EnergyKind;
import net.bravotec.shuruisutilities.energy.EnergyManager;
import net.bravotec.shuruisutilities.protection.ProtectionEventHandler;
import net.bravotec.shuruisutilities.space.PlanetDefenderEntity;
import net.bravotec.shuruisutilities.space.PlanetGarrisonDefenderEntity;

import org.joml.Vector3f;

/** The god form's Hakai: aim at any non-boss, non-protected target, hold it
 *  while the charge gathers, then erase it. Spends all Destruction as the
 *  cost of entry and imposes an 8-hour cooldown afterwards. */
public final class GodHakai {
    /** Cooldown after casting Hakai: 8 hours. */
    public static final long COOLDOWN_MILLIS = 8L * 60 * 60 * 1000;

    /** How far Hakai reaches to lock onto a target. */
    private static final double REACH = 32.0;

    /** The lock-on freeze: how long the caster gathers ("charges") Hakai before
     *  the erasure lands. Ticks; 150 stretched 30%. */
    private static final int CHARGE_TICKS = (int) Math.round(150 * 1.3);

    /** Extra ticks the target stays locked beyond the charge. */
    private static final int TAIL_TICKS = 14;

    /**
     * One Sequence per cast, run by DragonEffectTicker until tick returns false. It lasts
     * CHARGE_TICKS ticks, Math.round(150 * 1.3) = 195, so the erasure lands on the 195th tick.
     */
    private static final class Sequence implements DragonEffectTicker.ActiveEffect {
        private final ServerPlayer god;
        private final LivingEntity target;
        private final ServerLevel level;
        private int ticksLeft = CHARGE_TICKS;

        Sequence(ServerPlayer god, LivingEntity target, ServerLevel level) {
            this.god = god;
            this.target = target;
            this.level = level;
        }

        @Override public boolean tick() {
            // The cost and cooldown were already taken in cast, so if this check ends the charge
            // early nothing is refunded.
            if (!god.m_6084_() || god.m_9232_() || !target.m_6084_()) { end(); return false; }
            // The hold, root, pose and particles are reapplied every tick so none of them lapses
            // partway through the charge.
            HakaiPresentation.holdStill(target);
            rootCaster();
            HakaiPresentation.startChargePose(god); // hold the charging pose
            gather(); // small violet columns coalesce around the target
            // ticksLeft starts at 195 and is decremented here, so gather always sees a value from
            // 195 down to 1.
            if (--ticksLeft <= 0) {
                // PvP can change mid-charge: a player you were clear to fire at
                // on lock-on may have become off-limits.
                if (target instanceof ServerPlayer target2 &&
                        !ProtectionEventHandler.pvpAllowedBetween(god, target2)) {
                    // This repeats the lock-on PvP check. It ends the charge without the erasure
                    // and without giving back the cost or the cooldown.
                    god.m_5661_(Component.m_237113_(
                            "PvP is not allowed against that player here."), true);
                    end();
                    return false;
                }
                // The erasure and end both run, so the charge pose stops on this path as well.
                erase(level, target);
                end();
                return false;
            }
            return true;
        }

        @Override public void cancel() { end(); }

        /**
         * Every exit path calls end, including cancel, so the charge pose never outlives the
         * sequence.
         */
        private void end() { HakaiPresentation.stopChargePose(god); }

        private void rootCaster() {
            // Both effects last 30 ticks and are renewed every tick, so they only wear off about
            // 30 ticks after the sequence stops.
            god.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 250, false, false, false));
            god.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 30, 128, false, false, false));
            // Horizontal motion is zeroed and vertical motion is scaled by 0.2, so a falling
            // caster still settles.
            god.m_20334_(0.0, god.m_20184_().f_82480_ * 0.2, 0.0);
        }

        /** Small violet particle columns gathering around the target. */
        private void gather() {
            // t goes from 0 on the first tick (195/195) to about 0.995 on the last (1/195). That
            // takes count from 1 up to 6 and dust size from 1.0 to nearly 2.0.
            float t = 1.0f - (float) ticksLeft / CHARGE_TICKS;
            int count = 1 + Math.round(t * 5);
            level.m_8767_(
                    new DustParticleOptions(new Vector3f(0.60784316F, 0.1882353F, 1.0F), 1.0F + t),
                    target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5D, target.m_20189_(),
                    count, target.m_20205_() * 0.6, target.m_20206_() * 0.4, target.m_20205_() * 0.6,
                    0.02);
        }
    }

    private GodHakai() {}

    /** Per-player Hakai cooldown expiry (millisecond timestamps). */
    private static final Map<UUID, Long> readyAt = new HashMap<>();



    /** Milliseconds left on the caster's Hakai cooldown. 0 means ready. */
    public static long cooldownRemaining(ServerPlayer player, long now) {
        // No entry means Hakai has never been cast, so it is ready.
        Long ready = readyAt.get(player.m_20148_());
        // Ready exactly at the expiry millisecond. Otherwise this returns the positive gap.
        return ready == null || now >= ready ? 0L : ready - now;
    }

    /** Restores one player's persisted cooldown. */
    public static void restore(UUID player, long readyAtMillis) {
        // This overwrites any known expiry, even a later one, unlike mergeCooldown.
        readyAt.put(player, readyAtMillis);
    }

    /** Applies one synced row only when it is later than the one already known. */
    public static boolean mergeCooldown(UUID player, long readyAtMillis) {
        Long current = readyAt.get(player);
        // An equal or earlier expiry is ignored. The return value reports whether the row was
        // applied.
        if (current != null && readyAtMillis <= current) return false;
        readyAt.put(player, readyAtMillis);
        return true;
    }

    /**
     * This returns a copy, so callers can read or iterate it without changing readyAt.
     */
    public static Map<UUID, Long> rows() {
        return new HashMap<>(readyAt);
    }

    /** Starts Hakai. Consumes all Destruction up front and starts the cooldown;
     *  the erasure lands only when the charge completes, and is dropped if the
     *  caster or the target is gone in the meantime. */
    public static boolean cast(ServerPlayer god) {
        // Every path returns true, including refusals. A refused cast spends nothing.
        if (!(god.m_9236_() instanceof ServerLevel level)) return true;
        // This runs before cooldownRemaining reads readyAt. Its return value is not used.
        GodHakaiStorage.get(god.f_8924_);
        // Expiries are wall-clock timestamps, so the cooldown keeps counting while the player or
        // server is offline.
        long now = System.currentTimeMillis();
        long remaining = cooldownRemaining(god, now);
        if (remaining > 0) {
            god.m_5661_(Component.m_237113_(
                    "Hakai is not ready for " + formatRemaining(remaining) + "."), true);
            return true;
        }

        LivingEntity target = lookTarget(god, level);
        // Nothing aimed at: the charge state is cleared, and no Destruction or cooldown is taken.
        if (target == null) {
            MoveChargeTracker.clearPose(god);
            ChargeState.clearCharge(god);
            ChargingProjectile.discardChargingFor(god);
            return true;
        }
        // All three refusal checks run before the spend, so a refused target costs nothing.
        if (isProtected(target)) {
            god.m_5661_(Component.m_237113_("That cannot be erased."), true);
            return true;
        }
        if (isProtectedNpc(target)) {
            god.m_5661_(Component.m_237113_("That NPC cannot be erased."), true);
            return true;
        }
        if (target instanceof ServerPlayer pvpTarget && !ProtectionEventHandler
                .pvpAllowedBetween(god, pvpTarget)) {
            god.m_5661_(Component.m_237113_("PvP is not allowed against that player here."), true);
            return true;
        }

        if (!EnergyManager.spendAll(god, EnergyKind.DESTRUCTION)) {
            god.m_5661_(Component.m_237113_("Hakai needs a full destruction bar."), true);
            return true;
        }
        // The cooldown (28,800,000 ms) starts here, at cast time. A charge dropped later still
        // leaves the caster on cooldown.
        readyAt.put(god.m_20148_(), now + COOLDOWN_MILLIS);
        // Saved after the put, so the stored row carries the new expiry.
        GodHakaiStorage.save(god.f_8924_);

        HakaiPresentation.playSound(level, target);
        HakaiPresentation.startChargePose(god); // the "charging special" pose
        // The lock lasts 195 + 14 = 209 ticks, 14 longer than the sequence.
        HakaiPresentation.lock(target, CHARGE_TICKS + TAIL_TICKS);
        DragonEffectTicker.add(new Sequence(god, target, level));
        return true;
    }


    /** Hakai's own line: bosses, planet defenders and raid bosses are simply
     *  too strong for an erasure ray. */
    private static boolean isProtected(LivingEntity target) {
        if (DragonBossLookup.isBoss(target)) return true;
        if (target instanceof PlanetDefenderEntity
                || target instanceof PlanetGarrisonDefenderEntity) return true;
        return RaidBossBridge.isRaidBoss(target);
    }

    /** Masters are never erased, and neither are CustomNpcs NPCs that do not
     *  retaliate; hostile (retaliating) NPCs are fair game. */
    private static boolean isProtectedNpc(LivingEntity target) {
        // Players are handled first, so they never fall into the NPC rules below.
        if (target instanceof ServerPlayer) return false; // real players are fair game
        if (target instanceof MastersEntity) return true;
        Boolean retaliates = CnpcCombat
                .retaliates(target);
        // A null answer protects nothing; only an explicit false protects the NPC.
        return retaliates != null && !retaliates; // passive/neutral NPC -> protected
    }

    /** The violet flash and sound of the erasure, then the kill itself. */
    private static void erase(ServerLevel level, LivingEntity target) {
        level.m_8767_(
                new DustParticleOptions(new Vector3f(0.60784316F, 0.1882353F, 1.0F), 2.5F),
                target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5D, target.m_20189_(),
                80, 0.5D, 0.8D, 0.5D, 0.0D);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_144242_, SoundSource.PLAYERS, 1.4F, 0.4F);
        // Float.MAX_VALUE as damage, so the kill goes through the player's normal hurt handling.
        if (target instanceof ServerPlayer player) {
            // Players are killed through damage rather than removed.
            player.m_6469_(player.m_269291_().m_269425_(), Float.MAX_VALUE);
        } else {
            // Non-players are removed directly with reason KILLED, with no damage step.
            target.m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    /**
     * Traces from the eye along the look direction out to REACH. The search box is the caster's
     * box stretched along that line and grown by 1, and only living entities other than the caster
     * count.
     */
    private static LivingEntity lookTarget(ServerPlayer god, ServerLevel level) {
        Vec3 eye = god.m_146892_();
        Vec3 end = eye.m_82549_(god.m_20154_().m_82490_(REACH));
        EntityHitResult hit = ProjectileUtil.m_37304_(level, god, eye, end,
                god.m_20191_().m_82369_(god.m_20154_().m_82490_(REACH)).m_82400_(1.0),
                e -> e instanceof LivingEntity && e != god && e.m_6084_());
        return hit != null && hit.m_82443_() instanceof LivingEntity living ? living : null;
    }


    private static String formatRemaining(long millis) {
        // Both divisions truncate. For example, 5,430,000 ms is 90 minutes, giving "1h 30m";
        // anything under a minute shows "0m".
        long minutes = millis / 60000L;
        long hours = minutes / 60L;
        minutes = minutes % 60L;
        return hours > 0 ? hours + "h " + minutes + "m" : minutes + "m";
    }
}
