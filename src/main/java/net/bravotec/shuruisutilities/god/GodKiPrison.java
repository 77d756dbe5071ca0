package net.bravotec.shuruisutilities.god;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.bravotec.shuruisutilities.compat.dmz.ChargeState;
import net.bravotec.shuruisutilities.compat.dmz.ChargingProjectile;
import net.bravotec.shuruisutilities.compat.dmz.DmzResourceDrain;
import net.bravotec.shuruisutilities.compat.dmz.DmzVisuals;
import net.bravotec.shuruisutilities.compat.dmz.DragonDamage;
import net.bravotec.shuruisutilities.compat.dmz.DragonHurt;
import net.bravotec.shuruisutilities.compat.dmz.TrapOrb;
import net.bravotec.shuruisutilities.dragons.DragonEffectTicker;
import net.bravotec.shuruisutilities.dragons.MoveChargeTracker;
import net.bravotec.shuruisutilities.energy.EnergyKind;
import net.bravotec.shuruisutilities.energy.EnergyManager;

import org.joml.Vector3f;

/** The god form's Ki Prison: orbs gather around the god while charging, then a
 *  sphere is thrown at the aimed target, grows around it and holds it,
 *  damaging and draining it at a fixed cadence. */
public final class GodKiPrison {
    /** How long the sphere holds a target: 60 ticks, one hit every 20. */
    public static final int DURATION_TICKS = 60;
    /**
     * ticksLeft counts 59..0 and hits when it is divisible by 20, so hits land at 40, 20 and 0:
     * three per prison.
     */
    public static final int TICK_INTERVAL = 20;
    public static final int DAMAGE_TICKS = 3;
    /**
     * Passed as both drain amounts on each hit, so 45 each over a full prison.
     */
    private static final float DRAIN_PER_TICK = 15.0F;

    /** How far away Ki Prison can be aimed and launched. */
    private static final double REACH = 24.0;

    /** How large the sphere becomes once it reaches the target. */
    private static final float ORB_DIAMETER = 4.0F;

    /** The four charged orbs that gather around the god during condensation. */
    private static final int CHARGE_ORBS = 4;

    /** Orbit radius for the gathering orbs, in blocks. Static, not inflating. */
    private static final double CHARGE_RING_RADIUS = 1.7D;

    /** Angular speed: radians per server tick. 0.16 gives a lap in ~39 ticks. */
    private static final double CHARGE_SPIN_PER_TICK = 0.16D;

    /** Per-orb size range, scaled by the charge percent. */
    private static final float CHARGE_ORB_MIN = 0.7F;
    /**
     * CHARGE_ORB_MIN to CHARGE_ORB_MAX is the size range over 0-100% charge, for example 1.0 at
     * 50%.
     */
    private static final float CHARGE_ORB_MAX = 1.3F;

    /** Width of the sphere thrown toward the target. */
    private static final float THROWN_DIAMETER = 2.0F;

    /** The sphere's glide speed, in blocks per tick. */
    private static final double THROW_SPEED = 0.99D;

    /** Ticks a shot gets to reach the target. */
    private static final int MAX_FLIGHT_TICKS = 100;

    /** While charging, living things within this radius of the god are burned
     *  every interval, for damage worth the given number of ticks. */
    private static final double CHARGE_BURN_RADIUS = 2.7D;
    /**
     * A burn every 10 charge pumps, the first on the 10th.
     */
    private static final int CHARGE_BURN_INTERVAL = 10;
    private static final int CHARGE_BURN_TICKS = 8;

    /**
     * Moves the thrown orb toward the victim by THROW_SPEED each tick. After MAX_FLIGHT_TICKS (100
     * ticks, about 99 blocks) it gives up without a prison.
     */
    private static final class Flight implements DragonEffectTicker.ActiveEffect {
        private final ServerPlayer god;
        private final LivingEntity victim;
        private final ServerLevel level;
        private final Entity orb;
        private int ticks;

        Flight(ServerPlayer god, LivingEntity victim, ServerLevel level, Entity orb) {
            this.god = god;
            this.victim = victim;
            this.level = level;
            this.orb = orb;
        }

        @Override public boolean tick() {
            // A lost or expired flight removes the orb. The 25 Destruction spent for the cast is
            // not refunded.
            if (!orb.m_6084_() || !victim.m_6084_() || ++ticks > MAX_FLIGHT_TICKS) {
                orb.m_146870_();
                return false;
            }
            Vec3 from = TrapOrb.drawnCentre(orb);
            Vec3 to = victim.m_20182_().m_82520_(0.0D, victim.m_20206_() * 0.5D, 0.0D);
            Vec3 gap = to.m_82546_(from);
            // Arrival happens within one step plus the victim's width, so the orb never
            // overshoots. A width of 0.6 gives 1.59 blocks.
            if (gap.m_82553_() <= THROW_SPEED + victim.m_20205_()) {
                arrive();
                return false;
            }
            // Linear step toward the target's centre.
            Vec3 step = from.m_82549_(gap.m_82541_().m_82490_(THROW_SPEED));
            TrapOrb.moveSmoothly(orb, step.f_82479_, step.f_82480_, step.f_82481_);
            return true;
        }

        @Override public void cancel() {
            orb.m_146870_();
        }

        /** Expands in place and hands over to the capping phase. */
        private void arrive() {
            TrapOrb.resize(orb, ORB_DIAMETER);
            TrapOrb.follow(orb, victim);
            level.m_5594_(null, victim.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 1.0F, 0.7F);
            // The Prison takes over the same orb entity, and Flight no longer touches it.
            DragonEffectTicker.add(new Prison(god, victim, level, orb));
        }
    }

    /** Per-player state for the orbs gathering around the god while charging. */
    private static final class Gathering {
        final List<Entity> orbs = new ArrayList<>();
        double angle;
        /** Ticks of condensation so far; drives the burn cadence. */
        int ticks;
    }

    private static final class Prison implements DragonEffectTicker.ActiveEffect {
        private final ServerPlayer god;
        private final LivingEntity victim;
        private final ServerLevel level;
        private final float damagePerTick;
        private final Entity orb;
        private int ticksLeft = DURATION_TICKS;

        Prison(ServerPlayer god, LivingEntity victim, ServerLevel level, Entity orb) {
            this.god = god;
            this.victim = victim;
            this.level = level;
            this.orb = orb;
            // Worked out once at construction, so later changes to the caster do not change the
            // damage of this prison.
            this.damagePerTick = DragonDamage.perTick(god, DAMAGE_TICKS);
        }

        @Override public boolean tick() {
            // If the victim dies, the orb bursts at once with no further hits.
            if (!victim.m_6084_() || ticksLeft <= 0) {
                dropOrb();
                return false;
            }
            // The decrement comes before the modulo, so the first hit is on the 20th tick of the
            // prison, not the 1st.
            ticksLeft--;
            TrapOrb.follow(orb, victim);
            // Like the caster root in Hakai, these 30-tick effects are renewed each tick.
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 8, false, false, false));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 30, 128, false, false, false));
            // Hold the victim in place: stop horizontal motion, damp vertical motion.
            victim.m_20334_(0.0D, victim.m_20184_().f_82480_ * 0.2D, 0.0D);
            if (ticksLeft % TICK_INTERVAL == 0) {
                // Damage is skipped when it works out to 0 or less, but the drain still applies.
                if (damagePerTick > 0.0F) DragonHurt.hurt(god, victim, damagePerTick);
                DmzResourceDrain.drain(victim, DRAIN_PER_TICK, DRAIN_PER_TICK);
            }
            // After the final hit at 0 the prison ends on the same tick.
            if (ticksLeft <= 0) {
                dropOrb();
                return false;
            }
            return true;
        }

        @Override public void cancel() {
            dropOrb();
        }

        private void dropOrb() {
            // orb is null when the thrown orb could not spawn. The prison then runs with no sphere
            // or burst.
            if (orb != null && orb.m_6084_()) {
                DmzVisuals.explosionVisual(
                        level, orb.m_20182_(), 10170623, 5900938, 2752580, 2.0F);
                orb.m_146870_();
            }
        }
    }

    private static final Map<UUID, Gathering> gathering = new HashMap<>();

    /** One charge pump: keeps four orbs orbiting the god at the drawn power. */
    public static void tickCharge(ServerPlayer god, float chargePercent) {
        if (!(god.m_9236_() instanceof ServerLevel level)) return;
        Gathering state = gathering.computeIfAbsent(god.m_20148_(), id -> new Gathering());
        // Forget dead orbs; missing ones are respawned below.
        state.orbs.removeIf(orb -> orb == null || !orb.m_6084_());
        // Wrapped to one turn. A full lap takes 2π / 0.16 ≈ 39 ticks.
        state.angle = (state.angle + CHARGE_SPIN_PER_TICK) % (Math.PI * 2.0D);
        state.ticks++;

        // Size follows the charge percent.
        float size = CHARGE_ORB_MIN + (CHARGE_ORB_MAX - CHARGE_ORB_MIN)
                * Math.min(1.0F, Math.max(0.0F, chargePercent) / 100.0F);
        double centreY = god.m_20186_() + god.m_20206_() * 0.6D;

        for (int i = 0; i < CHARGE_ORBS; i++) {
            // Four slots, a quarter turn apart.
            double angle = state.angle + Math.PI * 2.0D * i / CHARGE_ORBS;
            double x = god.m_20185_() + Math.cos(angle) * CHARGE_RING_RADIUS;
            double z = god.m_20189_() + Math.sin(angle) * CHARGE_RING_RADIUS;
            if (i >= state.orbs.size()) {
                Entity orb = TrapOrb.spawn(god, level, x, centreY, z, size,
                        10170623, 5900938, 2752580);
                // Leaving here also skips this tick's burn check, even when ticks is a multiple of
                // 10.
                if (orb == null) return; // no ring this tick
                state.orbs.add(orb);
            } else {
                TrapOrb.resize(state.orbs.get(i), size);
                TrapOrb.moveSmoothly(state.orbs.get(i), x, centreY, z);
            }
        }
        if (state.ticks % CHARGE_BURN_INTERVAL == 0) burnBystanders(god, level);
    }

    /** Burns whatever living things are close to the charging god. */
    private static void burnBystanders(ServerPlayer god, ServerLevel level) {
        // Recomputed on each burn. A value of 0 or less skips the area scan entirely.
        float perBurn = DragonDamage.perTick(god, CHARGE_BURN_TICKS);
        if (perBurn <= 0.0F) return;
        // The inflated box only narrows the search; the distance test trims it to
        // CHARGE_BURN_RADIUS.
        AABB box = god.m_20191_().m_82400_(CHARGE_BURN_RADIUS);
        for (LivingEntity near : level.m_6443_(LivingEntity.class, box,
                e -> e != god && e.m_6084_() && e.m_20270_(god) <= CHARGE_BURN_RADIUS)) {
            DragonHurt.hurt(god, near, perBurn);
            level.m_8767_(
                    new DustParticleOptions(new Vector3f(0.60784316F, 0.1882353F, 1.0F), 1.2F),
                    near.m_20185_(), near.m_20186_() + near.m_20206_() * 0.5D, near.m_20189_(),
                    6, 0.3D, 0.4D, 0.3D, 0.01D);
        }
    }

    /** Cancel / disable cleanup: drop whatever is still gathering. */
    public static void clearCharge(ServerPlayer god) {
        // Removing the state means the next charge starts again at angle 0 with the burn count at
        // 0.
        Gathering state = gathering.remove(god.m_20148_());
        if (state == null) return;
        for (Entity orb : state.orbs) {
            if (orb != null && orb.m_6084_()) orb.m_146870_();
        }
    }

    /** Throws a sphere at the currently aimed target. With nothing aimed at,
     *  the charge is cleared and the 25 Destruction refunded. */
    public static boolean cast(ServerPlayer god) {
        if (!(god.m_9236_() instanceof ServerLevel level)) return true;
        // The target is read before clearCharge, which runs on both paths, so the gathering orbs
        // vanish whether or not anything is aimed at.
        LivingEntity target = lookTarget(god, level);
        clearCharge(god);
        if (target == null) {
            MoveChargeTracker.clearPose(god);
            ChargeState.clearCharge(god);
            ChargingProjectile.discardChargingFor(god);
            // Returns the 25 Destruction that castStandard spent before calling cast.
            EnergyManager.refund(god, EnergyKind.DESTRUCTION, 25.0F);
            return true;
        }

        Entity orb = TrapOrb.spawn(god, level, god.m_20185_(), god.m_20186_() + god.m_20206_() * 0.6D,
                god.m_20189_(), THROWN_DIAMETER,
                10170623, 5900938, 2752580);
        level.m_5594_(null, god.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 1.0F, 1.4F);
        // If the thrown sphere cannot spawn, the prison applies at once with no flight and no
        // sphere.
        if (orb == null) {
            DragonEffectTicker.add(new Prison(god, target, level, null));
            return true;
        }
        DragonEffectTicker.add(new Flight(god, target, level, orb));
        return true;
    }

    /** The living entity the god is looking at, within reach. */
    private static LivingEntity lookTarget(ServerPlayer god, ServerLevel level) {
        Vec3 eye = god.m_146892_();
        Vec3 end = eye.m_82549_(god.m_20154_().m_82490_(REACH));
        EntityHitResult hit = ProjectileUtil.m_37304_(level, god, eye, end,
                god.m_20191_().m_82369_(god.m_20154_().m_82490_(REACH)).m_82400_(1.0),
                e -> e instanceof LivingEntity && e != god && e.m_6084_());
        return hit != null && hit.m_82443_() instanceof LivingEntity living ? living : null;
    }
}
