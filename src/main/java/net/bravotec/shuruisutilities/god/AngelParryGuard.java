package net.bravotec.shuruisutilities.god;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Parries every attack on a player whose angelic state is active: the attack is cancelled
 * and {@link AngelState#onParried} answers it.
 */
public final class AngelParryGuard {

    @SubscribeEvent
    public void onLivingAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer angel)) return;

        // Without the angelic state there is nothing to parry.
        if (!AngelState.isActive(angel)) return;

        // Cancelling stops the attack before any damage lands. onParried copes with an attacker
        // that is missing or not a living entity.
        event.setCanceled(true);
        AngelState.onParried(angel, event.getSource().m_7639_());
    }
}
