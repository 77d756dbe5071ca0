package net.bravotec.dev.sdu.buff;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;

/**
 * The pip a player sees while the global TP boost runs: a harmless effect whose remaining time
 * follows the boost's.
 */
public class GlobalTpBoostEffect extends MobEffect {

    private static final class Holder {
        static final GlobalTpBoostEffect EFFECT = Registry.m_122965_(BuiltInRegistries.f_256974_,
                new ResourceLocation("dmz_ragnarok", "global_tp_boost"), new GlobalTpBoostEffect());
    }

    private GlobalTpBoostEffect() {
        super(true);
    }

    /** The effect, registered the first time it is asked for: the mod asks as it is built. */
    public static GlobalTpBoostEffect effect() {
        return Holder.EFFECT;
    }

    /** Sets the pip to the boost's remaining time; 0 or less removes it. */
    public static void reconcile(ServerPlayer player, long millis) {
        BoostPip.reconcile(player, Holder.EFFECT, millis);
    }
}
