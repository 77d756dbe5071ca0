package net.bravotec.shuruisutilities.corrupted;

import java.util.Locale;

import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.UserIdent;
import net.bravotec.shuruisutilities.subrace.SubRaces;

/**
 * Which special races and forms a player may pick. Each unlock is a player permission property
 * ({@code su.raceunlock.<key>} = "true"), so it is stored with the permissions and follows the
 * player across shards.
 */
public final class RaceUnlocks {

    private static final String PREFIX = "su.raceunlock.";

    private RaceUnlocks() {}

    /** The property of an unlock key: the three special unlocks and every sub-race id; null for any other key. */
    public static String propForKey(String key) {
        if (key == null) return null;
        String k = key.toLowerCase(Locale.ROOT);
        boolean known = k.equals("shadow_dragon") || k.equals("omega_shenron") || k.equals("shadow_dragon_form")
                || SubRaces.allSubRaceIds().contains(k);
        return known ? PREFIX + k : null;
    }

    public static void grant(UserIdent ident, String key) {
        set(ident, key, "true");
    }

    public static void revoke(UserIdent ident, String key) {
        set(ident, key, "false");
    }

    public static boolean has(UserIdent ident, String key) {
        String prop = propForKey(key);
        return prop != null && APIRegistry.perms != null && "true".equals(APIRegistry.perms.getUserPermissionProperty(ident, prop));
    }

    private static void set(UserIdent ident, String key, String value) {
        String prop = propForKey(key);
        if (prop != null && APIRegistry.perms != null) APIRegistry.perms.setPlayerPermissionProperty(ident, prop, value);
    }
}
