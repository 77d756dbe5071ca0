package net.bravotec.shuruisutilities.god;

import net.bravotec.shuruisutilities.energy.EnergyKind;

/** The god-role techniques a player casts from the role move keys, with the energy each draws on. */
public enum RoleMove {
    HAKAI(EnergyKind.DESTRUCTION),
    KI_PRISON(EnergyKind.DESTRUCTION);

    public final EnergyKind kind;

    RoleMove(EnergyKind kind) {
        this.kind = kind;
    }
}
