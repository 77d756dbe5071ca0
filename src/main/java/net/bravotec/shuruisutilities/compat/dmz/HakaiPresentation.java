package net.bravotec.shuruisutilities.compat.dmz;

import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.TriggerAnimationS2C;
import net.bravotec.dev.sdu.registry.ModSounds;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/** The look and sound of a Hakai, shared by the god roles: the big-bang charge pose, the lock on the target and the Hakai sound. */
public final class HakaiPresentation {

    private HakaiPresentation() {
    }

    /** Stops the target where it stands for this tick. */
    public static void holdStill(LivingEntity target) {
        target.m_20334_(0.0D, 0.0D, 0.0D);
        target.f_19864_ = true;
    }

    public static void startChargePose(ServerPlayer caster) {
        NetworkHandler.sendToTrackingEntityAndSelf(new TriggerAnimationS2C(caster.m_20148_(),
                TriggerAnimationS2C.AnimationType.KI_ANIMATION, 1, -1, "ki.bigbang_cast"), caster);
    }

    public static void stopChargePose(ServerPlayer caster) {
        NetworkHandler.sendToTrackingEntityAndSelf(new TriggerAnimationS2C(caster.m_20148_(),
                TriggerAnimationS2C.AnimationType.KI_ANIMATION_STOP, 0, -1, ""), caster);
    }

    public static void playSound(ServerLevel level, LivingEntity target) {
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                ModSounds.HAKAI.get(), SoundSource.PLAYERS, 2.0F, 1.0F);
    }

    /** Stuns the target for the given ticks, so it can neither move nor strike while the Hakai charges. */
    public static void lock(LivingEntity target, int ticks) {
        target.m_7292_(new MobEffectInstance(MainEffects.STUN.get(), ticks, 0, false, false));
        holdStill(target);
    }
}
