package net.bravotec.shuruisutilities.god;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.bravotec.dev.sdu.network.DmzNet;
import net.bravotec.shuruisutilities.compat.dmz.DragonDamage;
import net.bravotec.shuruisutilities.dragons.DragonEffectTicker;
import net.bravotec.shuruisutilities.energy.EnergyKind;
import net.bravotec.shuruisutilities.energy.EnergyManager;

import org.joml.Vector3f;

/**
 * The angelic state.
 *
 * <p>It keeps the player outlined and parries: any attack on the angel is cancelled and
 * answered with a counter worth half the angel's own damage. It drains angelic energy
 * while it is held.
 */
public final class AngelState {

    /** Angelic energy, drained a little each second while the state is held. */
    private static final float DRAIN_PER_SECOND = 5.0F;
    /** The white outline colour. */
    public static final int OUTLINE_RGB = 0xFFFFFF;
    /** Maximum lifespan of the raised state, in ticks. */
    public static final int DURATION_TICKS = 300;

    /**
     * Only the presence of a key counts; the value is always TRUE.
     */
    private static final Map<UUID, Boolean> active = new HashMap<>();

    /** Fraction of the angel's own damage dealt back to the attacker. */
    private static final float COUNTER_DAMAGE_SHARE = 0.5f;
    /** Maximum distance to the attacker for a counter to be thrown. */
    private static final double COUNTER_RANGE = 24.0;
    /** Reentrancy guard, so a counter cannot set off another counter. */
    private static boolean countering = false;

    /**
     * The drain and the outline refresh share this period. Over 300 ticks that is 15 drains of 5,
     * so at most 75 angelic energy.
     */
    private static final int REFRESH_TICKS = 20;

    private AngelState() {
    }

    public static boolean isActive(ServerPlayer player) {
        return player != null && active.containsKey(player.m_20148_());
    }

    public static void activate(ServerPlayer player) {
        if (player == null) return;
        // This only removes the key. The Halo sees it on its next tick and ends. Because the key
        // is already gone, end() then shows no "faded" message.
        if (isActive(player)) {
            active.remove(player.m_20148_());
            player.m_5661_(Component.m_237113_("Angelic state lowered."), true);
            return;
        }
        if (EnergyManager.getActive(player) <= 0.0f) {
            player.m_5661_(Component.m_237113_("No angelic energy."), true);
            return;
        }
        // The key must be present before the Halo's first tick, or its isActive check would end it
        // at once.
        active.put(player.m_20148_(), Boolean.TRUE);
        Halo halo = new Halo(player);
        halo.applyOutline();
        DragonEffectTicker.add(halo);
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_,
                    SoundSource.PLAYERS, 1.0f, 1.6f);
        }
        player.m_5661_(Component.m_237113_("Angelic state active."), true);
    }

    public static void clear(ServerPlayer player) {
        if (player != null) active.remove(player.m_20148_());
    }

    // ---- Parry ---------------------------------------------------------------------

    /**
     * A blow struck while the angel stands guard is shrugged off, the parry is shown,
     * and a counter goes back at the attacker.
     */
    public static void onParried(ServerPlayer angel, Entity attacker) {
        // Off a server level there are no effects and no counter, but the guard has already
        // cancelled the attack.
        if (!(angel.m_9236_() instanceof ServerLevel level)) return;
        try {
            // Play the dodge animation.
            DmzNet.sendDodgeAnimation(angel, angel.m_217043_().m_188499_());
        } catch (Throwable ignored) {
            // The parry stands whether or not it is seen.
        }
        level.m_6263_(null, angel.m_20185_(), angel.m_20186_(), angel.m_20189_(),
                SoundEvents.f_12317_, SoundSource.PLAYERS,
                0.9f, 1.3f + angel.m_217043_().m_188501_() * 0.2f);
        level.m_8767_(dust(1.2f),
                angel.m_20185_(), angel.m_20186_() + 1.0, angel.m_20189_(),
                8, 0.4, 0.5, 0.4, 0.0);
        counter(level, angel, attacker);
    }

    /**
     * Throws the blow back: half the angel's own striking power, delivered to whoever
     * moved against them.
     */
    private static void counter(ServerLevel level, ServerPlayer angel, Entity attacker) {
        if (countering) return;
        if (!(attacker instanceof LivingEntity victim) || victim == angel
                || !victim.m_6084_()) return;
        // Attackers out of range get no counter; the parry still stood.
        if (angel.m_20280_(victim) > COUNTER_RANGE * COUNTER_RANGE) return;

        // For example, a total of 10 gives a counter of 5.
        float counterDamage = DragonDamage.total(angel) * COUNTER_DAMAGE_SHARE;
        if (counterDamage <= 0.0f) return;

        // Set before the hit so that a parry it sets off cannot counter again. It is cleared in
        // finally, so a throw cannot leave counters off for good.
        countering = true;
        try {
            victim.m_6469_(angel.m_269291_().m_269075_(angel), counterDamage);
            level.m_5594_(null, victim.m_20183_(), SoundEvents.f_12316_,
                    SoundSource.PLAYERS, 1.0f, 1.1f);
            level.m_8767_(dust(1.0f),
                    victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.5, victim.m_20189_(),
                    6, 0.3, 0.3, 0.3, 0.0);
        } finally {
            countering = false;
        }
    }

    private static DustParticleOptions dust(float scale) {
        return new DustParticleOptions(new Vector3f(1.0f, 1.0f, 1.0f), scale);
    }

    // ---- Halo ----------------------------------------------------------------------

    private static final class Halo implements DragonEffectTicker.ActiveEffect {

        private final ServerPlayer angel;
        private int ticksLeft = DURATION_TICKS;

        Halo(ServerPlayer angel) {
            this.angel = angel;
        }

        @Override
        public boolean tick() {
            // Checked before the decrement, so lowering the state through activate() or clear() is
            // noticed on the very next tick.
            if (!angel.m_6084_() || angel.m_9232_() || ticksLeft <= 0 || !isActive(angel)) {
                end();
                return false;
            }
            ticksLeft--;
            // Counting down from 300, this fires at 280, 260, and so on down to 0.
            if (ticksLeft % REFRESH_TICKS == 0) {
                float took = EnergyManager.drain(angel, EnergyKind.ANGELIC, DRAIN_PER_SECOND);
                if (took <= 0.0f) {
                    angel.m_5661_(Component.m_237113_("Angelic energy spent."), true);
                    end();
                    return false;
                }
            }
            // The outline lasts max(40, ticksLeft), so each 20-tick refresh lands before it
            // lapses, even near the end.
            if (ticksLeft % REFRESH_TICKS == 0) applyOutline();
            if (ticksLeft <= 0) {
                end();
                return false;
            }
            return true;
        }

        @Override
        public void cancel() {
            end();
        }

        private void end() {
            GlowOutline.hide(angel);
            // The message is shown only when this call removed the key; a manual lower has already
            // removed it.
            if (active.remove(angel.m_20148_()) != null) {
                angel.m_5661_(Component.m_237113_("Angelic state faded."), true);
            }
        }

        private void applyOutline() {
            // A null colour gives the glow without joining a team, so the outline stays white.
            GlowOutline.show(angel, null, Math.max(40, ticksLeft));
        }
    }
}
