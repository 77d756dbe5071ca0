package net.bravotec.dev.sdu.buff;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

/** Keeps a boost pip (token stat, token tp, global tp) on a player in step with its buff's remaining time. */
final class BoostPip {

    private BoostPip() {}

    /** Adds, times or removes the pip to match {@code millis} left; 0 or less removes it. */
    static void reconcile(ServerPlayer player, MobEffect effect, long millis) {
        if (millis <= 0) {
            if (player.m_21124_(effect) != null) player.m_21195_(effect);
            return;
        }
        int ticks = (int) Math.min(Integer.MAX_VALUE, millis / 50);
        MobEffectInstance current = player.m_21124_(effect);
        // Re-sent only when it drifted by more than a second, so a steady buff sends nothing.
        if (current != null && Math.abs(current.m_19557_() - ticks) <= 20) return;
        if (current != null) player.m_21195_(effect);
        player.m_7292_(new MobEffectInstance(effect, ticks, 0, true, false, true));
    }
}
