package net.bravotec.dev.sdu.buff;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * The pip a player sees while a tp token buff runs: a harmless effect whose remaining time follows
 * the strongest running buff of {@link TokenBuffStore.Category#TP}.
 */
public class TpBoostEffect extends MobEffect {

    private static final class Holder {
        static final TpBoostEffect EFFECT = BuiltInRegistries.f_256974_.register(
                new ResourceLocation("dmz_ragnarok", "token_tp_boost"), new TpBoostEffect());
    }

    private TpBoostEffect() {
        super(true);
    }

    /** Adds, times or removes the pip to match the stored buffs. */
    public static void reconcile(ServerPlayer player) {
        TpBoostEffect effect = Holder.EFFECT;
        long millis = TokenBuffStore.remainingMillis(player, TokenBuffStore.Category.TP);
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
