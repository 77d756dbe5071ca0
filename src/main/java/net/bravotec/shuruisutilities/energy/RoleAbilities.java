package net.bravotec.shuruisutilities.energy;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.god.AngelState;
import net.bravotec.shuruisutilities.god.DestructionAura;

/**
 * Decides what the source-energy "move" button does, based on which energies the player can use.
 * A player with both destruction and angelic energy drives the destruction aura and the angelic
 * state together; a player with only one of them raises just that one.
 */
public final class RoleAbilities {

    private RoleAbilities() {
    }

    /**
     * Routes an activation for a player who has source energies. Malice alone only gets a hint,
     * since the dragon techniques are cast from the technique slots.
     */
    public static void activate(ServerPlayer player) {
        if (player == null) return;
        boolean destruction = EnergyManager.hasAccess(player, EnergyKind.DESTRUCTION);
        boolean angelic = EnergyManager.hasAccess(player, EnergyKind.ANGELIC);

        // Checked before the single-energy branches, so a player with both energies never toggles
        // just one of them.
        if (destruction && angelic) {
            both(player);
        } else if (destruction) {
            DestructionAura.activate(player);
        } else if (angelic) {
            AngelState.activate(player);
        } else if (EnergyManager.hasAccess(player, EnergyKind.MALICE)) {
            player.m_5661_(
                    Component.m_237113_("Your dragon techniques are cast from your technique slots."), true);
        }
    }

    /** Raises or lowers the aura and the angelic state together with the one press. */
    private static void both(ServerPlayer player) {
        // If either one is up, both are cleared, so a half-raised pair is lowered rather than
        // completed. clear() is used because activate() toggles and would raise whichever one was
        // down.
        if (DestructionAura.isActive(player) || AngelState.isActive(player)) {
            DestructionAura.clear(player);
            AngelState.clear(player);
            player.m_5661_(Component.m_237113_("Destruction aura and angelic state lowered."), true);
            return;
        }
        // Checked once for the pair. Each activate() below runs its own check as well.
        if (EnergyManager.getActive(player) <= 0.0f) {
            player.m_5661_(Component.m_237113_("No energy."), true);
            return;
        }
        DestructionAura.activate(player);
        AngelState.activate(player);
        player.m_5661_(Component.m_237113_("Destruction aura and angelic state raised."), true);
    }
}
