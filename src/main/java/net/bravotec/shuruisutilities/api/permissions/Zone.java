package net.bravotec.shuruisutilities.api.permissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraftforge.common.MinecraftForge;
import net.bravotec.shuruisutilities.api.UserIdent;

/**
 * One level of the permission tree (root, server, world or area). A zone maps groups and players
 * to their permission lists; a check walks the zones from the most specific to the root and takes
 * the first value it finds.
 */
public abstract class Zone {

    /** The group every player is in; the root zone's copy holds the registered defaults. */
    public static final String GROUP_DEFAULT = "_ALL_";
    /** The group every operator is in, decided by op level rather than by membership. */
    public static final String GROUP_OPERATORS = "_OPS_";

    /**
     * A permission list: node to {@code "true"} (allow), {@code "false"} (deny) or a property
     * value. An absent node is unset.
     */
    public static class PermissionList extends HashMap<String, String> {

        /** Reads {@code node=value} lines as {@link #toList()} writes them. */
        public static PermissionList fromList(List<String> list) {
            PermissionList out = new PermissionList();
            for (String line : list) {
                // Split at the first '=' only: a property value may itself hold '='.
                int eq = line.indexOf('=');
                if (eq > 0) {
                    out.put(line.substring(0, eq), line.substring(eq + 1));
                }
            }
            return out;
        }

        /** The list as {@code node=value} lines, sorted so equal lists give equal output. */
        public List<String> toList() {
            List<String> out = new ArrayList<>();
            for (Map.Entry<String, String> e : new TreeMap<>(this).entrySet()) {
                out.add(e.getKey() + "=" + e.getValue());
            }
            return out;
        }
    }

    private final int id;
    private final Map<String, PermissionList> groupPermissions = new HashMap<>();
    private final Map<UserIdent, PermissionList> playerPermissions = new HashMap<>();

    protected Zone(int id) {
        this.id = id;
    }

    /** Unique within a server; the older of two areas with the same priority has the lower id. */
    public int getId() {
        return id;
    }

    /** Built-in groups, which exist on every server and cannot be deleted or renamed. */
    public static boolean isSystemGroup(String group) {
        return GROUP_DEFAULT.equals(group) || GROUP_OPERATORS.equals(group);
    }

    /**
     * Groups the editing screens leave out. {@code _OPS_} follows op level, so listing it beside
     * the groups a player can be put in would mislead.
     */
    public static boolean isHiddenGroup(String group) {
        return GROUP_OPERATORS.equals(group);
    }

    /** Every group's list in this zone (live, mutable). */
    public Map<String, PermissionList> getGroupPermissions() {
        return groupPermissions;
    }

    /** The group's list in this zone, or null when the zone has none. */
    public PermissionList getGroupPermissions(String group) {
        return groupPermissions.get(group);
    }

    /** Every player's own list in this zone (live, mutable). */
    public Map<UserIdent, PermissionList> getPlayerPermissions() {
        return playerPermissions;
    }

    /** The player's own list in this zone, or null when the zone has none. */
    public PermissionList getPlayerPermissions(UserIdent ident) {
        return playerPermissions.get(ident);
    }

    /** Sets a group's node to a value ("true"/"false" or a property) and announces the change. */
    public void setGroupPermissionProperty(String group, String node, String value) {
        groupPermissions.computeIfAbsent(group, g -> new PermissionList()).put(node, value);
        MinecraftForge.EVENT_BUS.post(new PermissionEvent.Group.ModifyPermission(this, group));
    }

    /** Unsets a group's node and announces the change. */
    public void clearGroupPermission(String group, String node) {
        PermissionList list = groupPermissions.get(group);
        if (list != null && list.remove(node) != null) {
            MinecraftForge.EVENT_BUS.post(new PermissionEvent.Group.ModifyPermission(this, group));
        }
    }

    /** Sets a player's own node to a value and announces the change. */
    public void setPlayerPermissionProperty(UserIdent ident, String node, String value) {
        playerPermissions.computeIfAbsent(ident, i -> new PermissionList()).put(node, value);
        MinecraftForge.EVENT_BUS.post(new PermissionEvent.User.ModifyPermission(ident, this, node));
    }
}
