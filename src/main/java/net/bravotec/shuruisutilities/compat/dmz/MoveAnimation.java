package net.bravotec.shuruisutilities.compat.dmz;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.TriggerAnimationS2C;
import net.minecraft.server.level.ServerPlayer;

/** The DragonMineZ ki charge pose, played to the player and everyone watching. */
public final class MoveAnimation {

    private MoveAnimation() {
    }

    /** Plays a DragonMineZ ki animation, such as {@code ki.masenko}, held until {@link #stop}. */
    public static void charge(ServerPlayer player, String animation) {
        NetworkHandler.sendToTrackingEntityAndSelf(new TriggerAnimationS2C(player.m_20148_(),
                TriggerAnimationS2C.AnimationType.KI_ANIMATION, 0, -1, animation), player);
    }

    public static void stop(ServerPlayer player) {
        NetworkHandler.sendToTrackingEntityAndSelf(new TriggerAnimationS2C(player.m_20148_(),
                TriggerAnimationS2C.AnimationType.KI_ANIMATION_STOP, 0, -1, ""), player);
    }
}
