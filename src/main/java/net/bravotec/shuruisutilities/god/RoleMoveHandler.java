/*
 * Turns a role move into its effect. HAKAI goes straight to GodHakai.cast, which takes its own
 * Destruction cost. KI_PRISON goes through castStandard, which first spends 25 of the move's
 * energy kind. A null caster or move gives false; otherwise the cast's result is returned.
 */
package net.bravotec.shuruisutilities.god;

import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.energy.EnergyManager;

/** Single authority turning a validated {@link RoleMove} into its effect. */
public final class RoleMoveHandler {
    private RoleMoveHandler() {}

    public static boolean handle(ServerPlayer caster, RoleMove move) {
        if (caster == null || move == null) return false;
        return switch (move) {
            case HAKAI -> GodHakai.cast(caster);
            case KI_PRISON -> castStandard(caster, move);
        };
    }

    private static boolean castStandard(ServerPlayer caster, RoleMove move) {
        // A failed spend returns true without casting. The caller cannot tell it apart from a
        // successful cast.
        if (!EnergyManager.spend(caster, move.kind, 25.0F)) return true;
        boolean cast;
        switch (move) {
            // When nothing is aimed at, GodKiPrison.cast refunds 25 Destruction itself, matching
            // this spend.
            case KI_PRISON -> cast = GodKiPrison.cast(caster);
            default -> {
                // A move without a handler refunds its own cost.
                EnergyManager.refund(caster, move.kind, 25.0F);
                cast = true;
            }
        }
        return cast;
    }
}
