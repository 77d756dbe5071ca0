package net.bravotec.shuruisutilities.protection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.Zone;

/**
 * Pure data logic for the protection GUI. Each row exposes one protection
 * flag; clicking cycles its server-zone group permission between three
 * states: explicit allow ({@code "true"}), explicit deny ({@code "false"}),
 * and unset.
 *
 * <p>Row state is derived from the server zone's group permissions:
 * <ul>
 *   <li>unset &rarr; "0"</li>
 *   <li>{@code "true"} &rarr; "1" (explicit allow)</li>
 *   <li>{@code "false"} &rarr; "2" (explicit deny)</li>
 * </ul>
 */
public final class ProtectionGui {

    /**
     * Static-only helper, so it cannot be instantiated.
     */
    private ProtectionGui() {}

    /** Flags exposed in the GUI: display name + permission node. */
    private static final String[][] FLAGS = {
        { "PvP",                  "su.protection.pvp" },
        { "Break blocks",         "su.protection.break.*" },
        { "Place blocks",         "su.protection.place.*" },
        { "Use blocks",           "su.protection.use.*" },
        { "Interact blocks",      "su.protection.interact.*" },
        { "Interact entities",    "su.protection.interact.entity.*" },
        { "Explosions",           "su.protection.explosion" },
        { "Ki blast destruction", "su.protection.kiblast.*" },
        { "Fire spread",          "su.protection.fire.spread" },
        { "Fire destroy",         "su.protection.fire.destroy" },
        { "Trample crops",        "su.protection.trample.*" },
        { "Pressure plates",      "su.protection.pressureplate" },
        { "Mob spawning",         "su.protection.mobspawn.*" },
        { "Sleep in beds",        "su.protection.sleep" },
        { "Hunger (needs food)",  "su.protection.needsfood" },
        { "Crafting",             "su.protection.craft.*" },
    };

    /** {@code [groupName]} rows for every non-hidden server-zone group, sorted case-insensitively. */
    public static List<List<String>> groupRows() {
        List<List<String>> rows = new ArrayList<>();
        List<String> groups = new ArrayList<>();
        // Hidden groups are dropped before sorting, so they never appear as rows.
        for (String g : APIRegistry.perms.getServerZone().getGroups()) {
            if (!Zone.isHiddenGroup(g)) groups.add(g);
        }
        // Case-insensitive sort keeps the row order fixed whatever order getGroups() returns.
        groups.sort(String::compareToIgnoreCase);
        for (String g : groups) {
            rows.add(List.of(g));
        }
        return rows;
    }

    /** {@code [flag-name, node, state]} rows for the given group. */
    public static List<List<String>> flagRows(String group) {
        // A null map is treated as every flag unset, so each row then reports "0".
        Map<String, String> gp = APIRegistry.perms.getServerZone().getGroupPermissions(group);
        List<List<String>> rows = new ArrayList<>();
        for (String[] f : FLAGS) {
            // Any stored value other than the exact strings "true" or "false" also reads as unset.
            String v = gp == null ? null : gp.get(f[1]);
            // 1 = explicit allow, 2 = explicit deny, 0 = unset.
            String state = "true".equals(v) ? "1"
                : "false".equals(v) ? "2" : "0";
            rows.add(List.of(f[0], f[1], state));
        }
        return rows;
    }

    /** Cycle {@code group}'s flag on {@code node} through allow &rarr; deny &rarr; unset. */
    public static void cycle(String group, String node) {
        // Only touch nodes we expose; ignore anything else.
        boolean known = false;
        // Node must equal a FLAGS entry exactly, wildcard suffix included; e.g.
        // "su.protection.break" without ".*" is rejected.
        for (String[] f : FLAGS) {
            if (f[1].equals(node)) { known = true; break; }
        }
        // Unknown nodes change nothing and report nothing.
        if (!known) return;

        Map<String, String> gp = APIRegistry.perms.getServerZone().getGroupPermissions(group);
        String v = gp == null ? null : gp.get(node);
        // Cycle order is true -> false -> cleared -> true; an unset or unrecognised value always
        // moves to true.
        if ("true".equals(v)) {
            APIRegistry.perms.setGroupPermission(group, node, false);
        } else if ("false".equals(v)) {
            APIRegistry.perms.getServerZone().clearGroupPermission(group, node);
        } else {
            APIRegistry.perms.setGroupPermission(group, node, true);
        }
    }

}
