package net.bravotec.shuruisutilities.regions;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Players who toggled region bypass with /serverclaim bypass; kept until they log out. */
public final class RegionBypass {
    private RegionBypass() {}

    private static final Set<UUID> BYPASSING = new HashSet<>();

    public static boolean isBypassing(UUID id) {
        return BYPASSING.contains(id);
    }

    /** Flips the player's bypass and returns the new state. */
    public static boolean toggle(UUID id) {
        if (BYPASSING.remove(id)) return false;
        BYPASSING.add(id);
        return true;
    }

    public static void clear(UUID id) {
        BYPASSING.remove(id);
    }
}
