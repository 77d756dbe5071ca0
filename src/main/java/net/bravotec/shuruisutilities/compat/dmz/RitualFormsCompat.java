/*
 * Starts and ends the DragonMineZ potara fusion pose by sending ki-animation packets to the player
 * and every client tracking them; the pose starts with a tick length, and the stop packet names no
 * animation.
 */
package net.bravotec.shuruisutilities.compat.dmz;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.TriggerAnimationS2C;
import net.minecraft.server.level.ServerPlayer;

/** The DragonMineZ poses of the fusion rituals, played to the player and everyone watching. */
public final class RitualFormsCompat {

    private RitualFormsCompat() {
    }

    public static void playPotaraPose(ServerPlayer player, int ticks) {
        // The ticks go where MoveAnimation.charge passes -1 to hold its pose until stopped.
        NetworkHandler.sendToTrackingEntityAndSelf(new TriggerAnimationS2C(player.m_20148_(),
                TriggerAnimationS2C.AnimationType.KI_ANIMATION, 0, ticks, "fusion.potara"), player);
    }

    public static void endPotaraPose(ServerPlayer player) {
        NetworkHandler.sendToTrackingEntityAndSelf(new TriggerAnimationS2C(player.m_20148_(),
                TriggerAnimationS2C.AnimationType.KI_ANIMATION_STOP, 0, -1, ""), player);
    }
}
