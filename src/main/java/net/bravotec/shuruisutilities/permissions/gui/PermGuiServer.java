package net.bravotec.shuruisutilities.permissions.gui;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.Zone;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.permissions.core.ZonedPermissionHelper;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Server-side backend for the permissions GUI. It reads and writes groups through
 * the permission API and sends the resulting screen data to the client.
 */
public final class PermGuiServer {
    /** Cap on how many rows one node view sends. */
    private static final int MAX_NODES = 1000;

    private PermGuiServer() {
    }

    private static ZonedPermissionHelper perms() {
        return APIRegistry.perms;
    }

    /** Group property value, or empty when unset. */
    private static String prop(String group, String node) {
        String v = APIRegistry.perms.getGroupPermissionProperty(group, node);
        return v == null ? "" : v;
    }

    private static void send(ServerPlayer player, PermGuiData data) {
        NetworkUtils.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new PacketPermGui(data));
    }

    // ---------------------------------------------------------------- screens

    /** Group-list screen. */
    public static void openList(ServerPlayer player) {
        PermGuiData d = new PermGuiData();
        d.mode = 0;
        for (String g : APIRegistry.perms.getServerZone().getGroups()) {
            if (!Zone.isHiddenGroup(g)) {
                d.groups.add(g);
            }
        }
        d.groups.sort(String::compareToIgnoreCase);
        send(player, d);
    }

    /** Group editor (identity + top-level categories, no rows yet). */
    public static void openEdit(ServerPlayer player, String group) {
        PermGuiData d = new PermGuiData();
        d.mode = 1;
        d.group = group;

        try {
            d.prefix = prop(group, "su.internal.prefix");
            d.suffix = prop(group, "su.internal.suffix");
            d.priority = prop(group, "su.internal.group.priority");
            d.parents = prop(group, "su.internal.group.parents");
            d.rank = prop(group, "su.rank");
        } catch (Exception e) {
            LoggingHandler.sulog.error("[PermGui] Failed to read properties for group '" + group + "'", e);
        }

        try {
            java.util.TreeSet<String> cats = new java.util.TreeSet<>();
            for (String node : registeredNodes()) {
                cats.add(categoryOf(node));
            }
            java.util.List<String> ordered = new java.util.ArrayList<>();
            for (String m : TAB_ORDER) {
                if (cats.remove(m)) {
                    ordered.add(m);
                }
            }
            ordered.addAll(cats);
            ordered.add("values");
            d.categories = ordered;
        } catch (Exception e) {
            LoggingHandler.sulog.error("[PermGui] Failed to gather categories for group '" + group + "'", e);
        }

        send(player, d);
    }

    // ------------------------------------------------------------------ views

    /** Module names that get a tab of their own; any other namespace folds into "core". */
    private static final Set<String> MODULES = new HashSet<>(Arrays.asList(
            "teleport", "chat", "economy", "guilds", "ranks", "crate", "hologram", "worldborder",
            "multiworld", "regions", "banitem", "perm", "commands", "core"));

    /** Order of the leading tabs; remaining categories follow alphabetically, then the Values tab. */
    private static final String[] TAB_ORDER = {
            "teleport", "chat", "economy", "guilds", "ranks", "crate", "hologram", "worldborder",
            "multiworld", "regions", "banitem", "commands", "perm", "core", "staff"};

    /** Fold a raw namespace/command category onto its canonical module name. */
    private static String canonical(String key) {
        if (key.equals("rank")) {
            return "ranks";
        }
        return MODULES.contains(key) ? key : "core";
    }

    /** Tab for a node: a command node goes to the module that registers its command,
     *  otherwise to "staff" when it is an OP-default node and to "commands" when not;
     *  an {@code su.<module>.*} node goes to that module; everything else to "core". */
    private static String categoryOf(String node) {
        if (node.startsWith("command.")) {
            String rest = node.substring("command.".length());
            int dot = rest.indexOf('.');
            String cmd = (dot < 0 ? rest : rest.substring(0, dot)).toLowerCase(java.util.Locale.ROOT);
            String mod = net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager
                    .getCommandModules().get(cmd);
            if (mod != null) {
                return canonical(mod);
            }
            return perms().isDefaultOpNode(node) ? "staff" : "commands";
        }
        String[] seg = node.split("\\.");
        if (seg.length >= 2 && seg[0].equalsIgnoreCase("su")) {
            return canonical(seg[1].toLowerCase(java.util.Locale.ROOT));
        }
        return "core";
    }

    /** True when the node gets an editable row. Hidden are {@code $}-metadata nodes,
     *  {@code su.internal} and {@code su.protection} nodes, and command aliases. */
    private static boolean isDisplayNode(String node) {
        if (node == null || node.isEmpty()) {
            return false;
        }
        if (node.endsWith(".$desc") || node.contains(".$")) {
            return false;
        }
        if (node.equals("su.internal") || node.startsWith("su.internal.")) {
            return false;
        }
        if (node.equals("su.protection") || node.startsWith("su.protection.")) {
            return false;
        }
        if (node.startsWith("command.")) {
            String rest = node.substring("command.".length());
            int dot = rest.indexOf('.');
            String cmd = dot < 0 ? rest : rest.substring(0, dot);
            if (net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager.isAlias(cmd)) {
                return false;
            }
        }
        return true;
    }

    private static String descOf(String node) {
        try {
            String d = perms().getPermissionDescription(node);
            return d == null ? "" : d;
        } catch (Exception e) {
            return "";
        }
    }

    /** "1" when the group explicitly sets the node to true, "2" otherwise. */
    private static String nodeState(String group, String node) {
        Map<String, String> gp = APIRegistry.perms.getServerZone().getGroupPermissions(group);
        String v = gp == null ? null : gp.get(node);
        return "true".equals(v) ? "1" : "2";
    }

    /** Send NODE-mode rows (a category or search result) with descriptions + states. */
    private static void sendNodes(ServerPlayer player, String group, String context, java.util.List<String> nodes) {
        nodes.sort(String::compareToIgnoreCase);
        PermGuiData d = new PermGuiData();
        d.mode = 2;
        d.group = group;
        d.context = context;
        int n = Math.min(nodes.size(), MAX_NODES);
        for (int i = 0; i < n; i++) {
            String node = nodes.get(i);
            d.perms.add(new String[] { node, nodeState(group, node), descOf(node) });
        }
        send(player, d);
    }

    /** Sorted non-boolean property keys set on the root zone's {@code _ALL_} and
     *  {@code _OPS_} groups; the source of the Values tab. */
    private static java.util.List<String> propertyNodes() {
        java.util.List<String> out = new java.util.ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        try {
            net.bravotec.shuruisutilities.api.permissions.RootZone root = APIRegistry.perms.getServerZone().getRootZone();
            for (String grp : new String[] { "_ALL_", "_OPS_" }) {
                Map<String, String> map = root.getGroupPermissions(grp);
                if (map == null) {
                    continue;
                }
                for (Map.Entry<String, String> e : map.entrySet()) {
                    String node = e.getKey();
                    String val = e.getValue();
                    if (node == null || val == null || seen.contains(node)) {
                        continue;
                    }
                    if ("true".equals(val) || "false".equals(val)) {
                        continue;
                    }
                    if (node.contains(".$") || node.endsWith(".$desc")) {
                        continue;
                    }
                    // su.internal nodes are hidden here just as isDisplayNode hides them.
                    if (node.equals("su.internal") || node.startsWith("su.internal.")) {
                        continue;
                    }
                    seen.add(node);
                    out.add(node);
                }
            }
        } catch (Exception e) {
            LoggingHandler.sulog.error("[PermGui] propertyNodes failed", e);
        }
        out.sort(String::compareToIgnoreCase);
        return out;
    }

    /** The "Values" tab: each property key with the group's value, falling back to the
     *  {@code _ALL_} and then the {@code _OPS_} value, followed by the per-kit rows. */
    private static void sendValues(ServerPlayer player, String group) {
        PermGuiData d = new PermGuiData();
        d.mode = 2;
        d.group = group;
        d.context = "cat:values";
        net.bravotec.shuruisutilities.api.permissions.RootZone root = APIRegistry.perms.getServerZone().getRootZone();
        Map<String, String> def = root.getGroupPermissions("_ALL_");
        Map<String, String> ops = root.getGroupPermissions("_OPS_");
        for (String node : propertyNodes()) {
            String v = APIRegistry.perms.getGroupPermissionProperty(group, node);
            if (v == null || v.isEmpty()) {
                v = def == null ? null : def.get(node);
            }
            if (v == null || v.isEmpty()) {
                v = ops == null ? null : ops.get(node);
            }
            d.perms.add(new String[] { node, v == null ? "" : v, descOf(node) });
        }
        appendKitRows(d);
        send(player, d);
    }

    /** Append the per-kit lock rows for the values tab: one {@code kit:<name>} row
     *  per registered kit holding its comma-separated allowed-group list, and a
     *  {@code kit-onetime:<name>} boolean row controlling whether the kit can be
     *  claimed only once per player. Without kits a single hint row is added. */
    private static void appendKitRows(PermGuiData d) {
        java.util.List<String> names = new java.util.ArrayList<>(net.bravotec.shuruisutilities.commands.item.CommandKit.kits.keySet());
        names.sort(String::compareToIgnoreCase);
        if (names.isEmpty()) {
            d.perms.add(new String[] { "kit:", "", "No kits defined. Create one with /kit modify create <name>, then its lock row appears here." });
            return;
        }
        for (String name : names) {
            net.bravotec.shuruisutilities.commands.util.Kit kit = net.bravotec.shuruisutilities.commands.item.CommandKit.kits.get(name);
            if (kit == null) {
                continue;
            }
            String csv = String.join(", ", kit.getAllowedGroups());
            d.perms.add(new String[] { "kit:" + name, csv, "Comma-separated group names allowed to claim this kit. Empty = everyone." });
            d.perms.add(new String[] { "kit-onetime:" + name, Boolean.toString(kit.isOneTime()), "true = this kit can be claimed only once per player, ever (ignores cooldown). false = normal." });
        }
    }

    /** Send the node rows of one category; "values" sends the Values tab instead. */
    public static void viewCategory(ServerPlayer player, String group, String cat) {
        if (cat.equals("values")) {
            sendValues(player, group);
            return;
        }
        java.util.List<String> matched = new java.util.ArrayList<>();
        try {
            for (String node : registeredNodes()) {
                if (categoryOf(node).equals(cat)) {
                    matched.add(node);
                }
            }
        } catch (Exception e) {
            LoggingHandler.sulog.error("[PermGui] viewCategory failed", e);
        }
        sendNodes(player, group, "cat:" + cat, matched);
    }

    /** Send the nodes whose name contains the query, ignoring case. */
    public static void viewSearch(ServerPlayer player, String group, String query) {
        String q = query.toLowerCase(java.util.Locale.ROOT).trim();
        java.util.List<String> matched = new java.util.ArrayList<>();
        if (!q.isEmpty()) {
            try {
                for (String node : registeredNodes()) {
                    if (node.toLowerCase(java.util.Locale.ROOT).contains(q)) {
                        matched.add(node);
                    }
                }
            } catch (Exception e) {
                LoggingHandler.sulog.error("[PermGui] viewSearch failed", e);
            }
        }
        sendNodes(player, group, "search:" + query, matched);
    }

    /**
     * Every displayable node from the registered-permission map, falling back to
     * {@code enumAllPermissions} when that map can't be read.
     */
    private static java.util.Set<String> registeredNodes() {
        java.util.Set<String> raw;
        try {
            raw = perms().getRegisteredPermissions().keySet();
        } catch (Exception e) {
            raw = perms().enumAllPermissions();
        }
        java.util.TreeSet<String> out = new java.util.TreeSet<>();
        for (String node : raw) {
            if (isDisplayNode(node)) {
                out.add(node);
            }
        }
        return out;
    }

    /** Toggle one row: an explicit true becomes false, anything else becomes true. */
    private static void cycle(String group, String node) {
        Map<String, String> gp = APIRegistry.perms.getServerZone().getGroupPermissions(group);
        String val = gp == null ? null : gp.get(node);
        if ("true".equals(val)) {
            APIRegistry.perms.setGroupPermission(group, node, false);
        } else {
            APIRegistry.perms.setGroupPermission(group, node, true);
        }
    }

    // ------------------------------------------------------------- mutations

    public static void handleAction(ServerPlayer player, PacketPermAction p) {
        boolean allowed = player.m_20310_(2)
                || (APIRegistry.perms != null && APIRegistry.perms.checkPermission(player, "su.gui.permissions"));
        if (!allowed) {
            return;
        }

        switch (p.action) {
            case "list":
                openList(player);
                break;
            case "open":
                openEdit(player, p.a);
                break;
            case "viewcat":
                viewCategory(player, p.a, p.b);
                break;
            case "viewsearch":
                viewSearch(player, p.a, p.b);
                break;
            case "cycle":
                cycle(p.a, p.b);
                if (p.c.startsWith("cat:")) {
                    viewCategory(player, p.a, p.c.substring(4));
                } else if (p.c.startsWith("search:")) {
                    viewSearch(player, p.a, p.c.substring(7));
                } else {
                    openEdit(player, p.a);
                }
                break;
            case "create":
                if (!p.a.isEmpty() && APIRegistry.perms.createGroup(p.a)) {
                    ChatOutputHandler.chatConfirmation(player, "Created group '" + p.a + "'.");
                }
                openList(player);
                break;
            case "delete":
                if (net.bravotec.shuruisutilities.api.permissions.Zone.isSystemGroup(p.a)) {
                    ChatOutputHandler.chatError(player, "Cannot delete the built-in group '" + p.a + "'.");
                } else if (APIRegistry.perms.deleteGroup(p.a)) {
                    ChatOutputHandler.chatConfirmation(player, "Deleted group '" + p.a + "'.");
                } else {
                    ChatOutputHandler.chatError(player, "Could not delete group '" + p.a + "'.");
                }
                openList(player);
                break;
            case "rename":
                if (net.bravotec.shuruisutilities.api.permissions.Zone.isSystemGroup(p.a)) {
                    ChatOutputHandler.chatError(player, "Cannot rename the built-in group '" + p.a + "'.");
                } else if (p.b.isEmpty() || APIRegistry.perms.groupExists(p.b)) {
                    ChatOutputHandler.chatError(player, "Name '" + p.b + "' is empty or already in use.");
                } else if (APIRegistry.perms.renameGroup(p.a, p.b)) {
                    ChatOutputHandler.chatConfirmation(player, "Renamed group '" + p.a + "' to '" + p.b + "'.");
                } else {
                    ChatOutputHandler.chatError(player, "Could not rename group '" + p.a + "'.");
                }
                openList(player);
                break;
            case "rank":
                APIRegistry.perms.setGroupPermissionProperty(p.a, "su.rank", p.b);
                net.bravotec.shuruisutilities.ranks.ModuleRanks.broadcast();
                openEdit(player, p.a);
                break;
            case "setprop":
                // b = property key, c = value. "kit:<name>" and "kit-onetime:<name>" keys are
                // the synthetic per-kit rows and are applied to the kit itself, not to a group.
                if (p.b.startsWith("kit-onetime:")) {
                    setKitOneTime(player, p.b.substring("kit-onetime:".length()), p.c);
                } else if (p.b.startsWith("kit:")) {
                    setKitGroups(player, p.b.substring("kit:".length()), p.c);
                } else {
                    APIRegistry.perms.setGroupPermissionProperty(p.a, p.b, p.c);
                }
                // Redraw the Values tab so it shows the new value.
                sendValues(player, p.a);
                break;
            case "setall":
                // b = prefix, suffix, priority, parents and rank, separated by U+0001.
                setAll(player, p.a, p.b);
                break;
            case "prefix":
                setProp(player, p.a, "su.internal.prefix", p.b);
                break;
            case "suffix":
                setProp(player, p.a, "su.internal.suffix", p.b);
                break;
            case "parents":
                setProp(player, p.a, "su.internal.group.parents", p.b);
                break;
            case "priority":
                if (p.b.isEmpty() || p.b.matches("-?\\d+")) {
                    setProp(player, p.a, "su.internal.group.priority", p.b);
                } else {
                    ChatOutputHandler.chatError(player, "Priority must be a number.");
                }
                break;
        }
    }

    /** Apply a kit's allowed-group lock from a comma list. Unknown group names reject
     *  the whole list so a typo can never save an invisible restriction. */
    private static void setKitGroups(ServerPlayer player, String kitName, String csv) {
        net.bravotec.shuruisutilities.commands.util.Kit kit = net.bravotec.shuruisutilities.commands.item.CommandKit.kits.get(kitName);
        if (kit == null) {
            ChatOutputHandler.chatError(player, "Kit '" + kitName + "' no longer exists.");
            return;
        }
        java.util.List<String> groups = new java.util.ArrayList<>();
        java.util.List<String> unknown = new java.util.ArrayList<>();
        for (String part : csv.split(",")) {
            String g = part.trim();
            if (g.isEmpty()) {
                continue;
            }
            if (APIRegistry.perms.getServerZone().groupExists(g)) {
                groups.add(g);
            } else {
                unknown.add(g);
            }
        }
        if (!unknown.isEmpty()) {
            ChatOutputHandler.chatError(player, "Kit '" + kitName + "' lock NOT saved: no such group(s): "
                    + String.join(", ", unknown) + ". Leave it empty to allow everyone.");
            return;
        }
        kit.setAllowedGroups(groups);
        net.bravotec.shuruisutilities.commands.item.CommandKit.addKit(kit);
    }

    /** Set a kit's one-time claim flag from a boolean string (true/yes/1 all count as
     *  true). */
    private static void setKitOneTime(ServerPlayer player, String kitName, String value) {
        net.bravotec.shuruisutilities.commands.util.Kit kit = net.bravotec.shuruisutilities.commands.item.CommandKit.kits.get(kitName);
        if (kit == null) {
            ChatOutputHandler.chatError(player, "Kit '" + kitName + "' no longer exists.");
            return;
        }
        String v = value == null ? "" : value.trim();
        boolean oneTime = v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equals("1");
        kit.setOneTime(oneTime);
        net.bravotec.shuruisutilities.commands.item.CommandKit.addKit(kit);
    }

    private static void setProp(ServerPlayer player, String group, String node, String value) {
        APIRegistry.perms.setGroupPermissionProperty(group, node, value);
        openEdit(player, group);
    }

    /** Save prefix, suffix, priority, parents and rank in one shot from a
     *  U+0001-separated string; a non-numeric priority is skipped. */
    private static void setAll(ServerPlayer player, String group, String packed) {
        String[] parts = packed.split(java.util.regex.Pattern.quote(String.valueOf('\u0001')), -1);
        try {
            if (parts.length >= 4) {
                APIRegistry.perms.setGroupPermissionProperty(group, "su.internal.prefix", parts[0]);
                APIRegistry.perms.setGroupPermissionProperty(group, "su.internal.suffix", parts[1]);
                if (parts[2].isEmpty() || parts[2].matches("-?\\d+")) {
                    APIRegistry.perms.setGroupPermissionProperty(group, "su.internal.group.priority", parts[2]);
                }
                APIRegistry.perms.setGroupPermissionProperty(group, "su.internal.group.parents", parts[3]);
            }
            if (parts.length >= 5) {
                APIRegistry.perms.setGroupPermissionProperty(group, "su.rank", parts[4]);
                net.bravotec.shuruisutilities.ranks.ModuleRanks.broadcast();
            }
        } catch (Exception e) {
            LoggingHandler.sulog.error("[PermGui] setAll failed for group '" + group + "'", e);
        }
        openEdit(player, group);
    }
}
