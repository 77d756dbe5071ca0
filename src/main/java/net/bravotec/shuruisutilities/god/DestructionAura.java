package net.bravotec.shuruisutilities.god;

import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.bravotec.shuruisutilities.dragons.DragonEffectTicker;
import net.bravotec.shuruisutilities.energy.EnergyKind;
import net.bravotec.shuruisutilities.energy.EnergyManager;

import org.joml.Vector3f;

/**
 * The destruction aura.
 *
 * <p>While it is up, every projectile that comes near the player is destroyed, except the
 * player's own and Planet Defender shots. It drains destruction energy once a second and
 * ends when the energy runs out, when it is lowered, or after one minute.
 */
public final class DestructionAura {
    private DestructionAura() {
    }

    private static final ChatFormatting OUTLINE_COLOUR = ChatFormatting.LIGHT_PURPLE;

    /**
     * How often the outline is refreshed; each refresh lasts three times as long, so the
     * outline does not flicker while the aura is held.
     */
    private static final int OUTLINE_REFRESH_TICKS = 20;

    /** How far around the player incoming projectiles are destroyed. */
    private static final double INTERCEPT_RADIUS = 4.0;

    /** Destruction energy drained each second. */
    private static final float DRAIN_PER_SECOND = 5.0F;
    /** One minute, in ticks. */
    private static final int MAX_TICKS = 20 * 60;

    /**
     * Only the presence of a key counts; the value is always TRUE.
     */
    private static final Map<UUID, Boolean> active = new HashMap<>();

    public static boolean isActive(ServerPlayer player) {
        return player != null && active.containsKey(player.m_20148_());
    }

    /** Raises the aura, or lowers it if it is already up. */
    public static void activate(ServerPlayer god) {
        if (god == null) return;
        if (isActive(god)) {
            active.remove(god.m_20148_());
            god.m_5661_(Component.m_237113_("Destruction aura lowered."), true);
            return;
        }
        if (EnergyManager.getActive(god) <= 0.0f) {
            god.m_5661_(Component.m_237113_("No destruction energy."), true);
            return;
        }
        // The key goes in before the Aura is added, so its first tick's isActive check passes.
        active.put(god.m_20148_(), Boolean.TRUE);
        // Shown at once; the first refresh comes 20 ticks later, when ticksLeft reaches 1180.
        GlowOutline.show(god, OUTLINE_COLOUR, OUTLINE_REFRESH_TICKS * 3);
        DragonEffectTicker.add(new Aura(god));
        god.m_5661_(Component.m_237113_("Destruction aura raised."), true);
    }

    public static void clear(ServerPlayer god) {
        if (god != null) active.remove(god.m_20148_());
    }

    private static final class Aura implements DragonEffectTicker.ActiveEffect {

        private final ServerPlayer god;
        private int ticksLeft = MAX_TICKS;

        Aura(ServerPlayer god) {
            this.god = god;
        }

        @Override
        public boolean tick() {
            // Checked before the decrement, so lowering through activate() or clear() ends the
            // aura on the next tick.
            if (!god.m_6084_() || god.m_9232_() || !isActive(god) || ticksLeft <= 0) {
                end();
                return false;
            }
            ticksLeft--;

            if (ticksLeft % OUTLINE_REFRESH_TICKS == 0) {
                float took = EnergyManager.drain(god, EnergyKind.DESTRUCTION, DRAIN_PER_SECOND);
                if (took <= 0.0f) {
                    god.m_5661_(Component.m_237113_("Destruction energy spent."), true);
                    end();
                    return false;
                }
            }

            // Runs after the drain check, so nothing is intercepted on a tick where the energy ran
            // out.
            if (god.m_9236_() instanceof ServerLevel level) {
                destroyIncomingKi(level);
            }
            if (ticksLeft % OUTLINE_REFRESH_TICKS == 0) {
                GlowOutline.show(god, OUTLINE_COLOUR, OUTLINE_REFRESH_TICKS * 3);
            }
            return true;
        }

        @Override
        public void cancel() {
            end();
        }

        private void end() {
            GlowOutline.hide(god);
            // Unlike AngelState, ending the aura shows no message.
            active.remove(god.m_20148_());
        }

        /**
         * Destroys every projectile within the intercept radius, sparing the player's own
         * projectiles and Planet Defender shots.
         */
        private void destroyIncomingKi(ServerLevel level) {
            // The area is an axis-aligned box grown by 4 on each side, so it reaches further at
            // the corners than a true sphere would.
            AABB sphere = god.m_20191_().m_82400_(INTERCEPT_RADIUS);
            for (Entity entity : level.m_6249_(god, sphere, e -> e instanceof Projectile)) {
                Projectile wave = (Projectile) entity;
                // The owner is compared by identity.
                if (wave.m_19749_() == god) continue;
                if (isPlanetDefence(wave)) continue;
                // Effects are spawned before the discard, while the projectile's position is still
                // current.
                dissipate(level, wave);
                wave.m_146870_();
            }
        }

        private static boolean isPlanetDefence(Entity projectile) {
            try {
                return projectile instanceof AbstractKiProjectile ki
                        && "su_planet_defender".equals(ki.getTechniqueId());
            } catch (Throwable notLoaded) {
                // If the check cannot be made, the projectile is left alone.
                return true;
            }
        }

        private void dissipate(ServerLevel level, Entity what) {
            level.m_8767_(dust(2.0F), what.m_20185_(), what.m_20186_(), what.m_20189_(),
                    24, 0.35, 0.35, 0.35, 0.0);
            level.m_5594_(null, what.m_20183_(), SoundEvents.f_144242_,
                    SoundSource.PLAYERS, 0.8f, 0.6f);
        }

        private static DustParticleOptions dust(float scale) {
            // This is AURA_RGB 0x9B30FF per channel: 155/255, 48/255, 255/255.
            return new DustParticleOptions(new Vector3f(0.60784316f, 0.1882353f, 1.0f), scale);
        }
    }

    /** Violet aura colour. */
    public static final int AURA_RGB = 0x9B30FF;
}
