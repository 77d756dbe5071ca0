package net.bravotec.dev.sdu.buff;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;

/**
 * The pip a player sees while a stat token buff runs: a harmless effect whose remaining time follows
 * the strongest running buff of {@link TokenBuffStore.Category#STAT}.
 */
public class StatBoostEffect extends MobEffect {

    private static final class Holder {
        static final StatBoostEffect EFFECT = Registry.m_122965_(BuiltInRegistries.f_256974_,
                new ResourceLocation("dmz_ragnarok", "token_stat_boost"), new StatBoostEffect());
    }

    private StatBoostEffect() {
        super(true);
    }

    /** The effect, registered the first time it is asked for: the mod asks as it is built. */
    public static StatBoostEffect effect() {
        return Holder.EFFECT;
    }

    /** Adds, times or removes the pip to match the stored buffs. */
    public static void reconcile(ServerPlayer player) {
        BoostPip.reconcile(player, Holder.EFFECT, TokenBuffStore.remainingMillis(player, TokenBuffStore.Category.STAT));
    }
}
