package net.bravotec.dev.sdu.buff;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * The pip a player sees while the global TP boost runs: a harmless effect whose remaining time
 * follows the boost's.
 */
public class GlobalTpBoostEffect extends MobEffect {

    private static final class Holder {
        static final GlobalTpBoostEffect EFFECT = BuiltInRegistries.f_256974_.register(
                new ResourceLocation("dmz_ragnarok", "global_tp_boost"), new GlobalTpBoostEffect());
    }

    private GlobalTpBoostEffect() {
        super(true);
    }

    /** Sets the pip to the boost's remaining time; 0 or less removes it. */
    public static void reconcile(ServerPlayer player, long millis) {
        GlobalTpBoostEffect effect = Holder.EFFECT;
        if (millis <= 0) {
            if (player.m_21124_(effect) != null) player.m_21195_(effect);
            return;
        }
        int ticks = (int) Math.min(Integer.MAX_VALUE, millis / 50);
        MobEffectInstance current = player.m_21124_(effect);
        // Re-sent only when it drifted by more than a second, so a steady boost sends nothing.
        if (current != null && Math.abs(current.m_19557_() - ticks) <= 20) return;
        if (current != null) player.m_21195_(effect);
        player.m_7292_(new MobEffectInstance(effect, ticks, 0, true, false, true));
    }
}
