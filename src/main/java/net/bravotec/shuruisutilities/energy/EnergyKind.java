package net.bravotec.shuruisutilities.energy;

/** The source energies a god role draws on; each has its own pool and its own access node. */
public enum EnergyKind {
    DESTRUCTION,
    ANGELIC,
    MALICE;

    /** Permission node that grants this energy, such as {@code su.energy.destruction}. */
    public final String node = "su.energy." + name().toLowerCase(java.util.Locale.ROOT);

    /** Persistent-data key holding the player's pool of this energy. */
    final String nbtKey = "su_energy_" + name().toLowerCase(java.util.Locale.ROOT);
}
