package net.bravotec.shuruisutilities.permissions.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.UserIdent;
import net.bravotec.shuruisutilities.api.permissions.AreaZone;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.api.permissions.PermissionEvent;
import net.bravotec.shuruisutilities.api.permissions.RootZone;
import net.bravotec.shuruisutilities.api.permissions.ServerZone;
import net.bravotec.shuruisutilities.api.permissions.WorldZone;
import net.bravotec.shuruisutilities.api.permissions.Zone;
import net.bravotec.shuruisutilities.commons.selections.WorldPoint;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.shard.PermissionCodec;

/**
 * The permission system behind {@code APIRegistry.perms}: the nodes the modules register, and the
 * zone tree (root, server, worlds, areas) with its groups and players.
 *
 * <p>A check walks the zones from the most specific that holds the point (areas by priority, then
 * the world, the server, the root) and, in each zone, the player's own list and then their groups:
 * the groups they were put in by priority, each followed by its parents, then {@code _OPS_} for an
 * operator and {@code _ALL_} for everybody. The first value found decides; in one list the exact
 * node comes before {@code a.b.*}, {@code a.*} and {@code *}. The registered defaults sit in the
 * root zone, so any group or player entry in a higher zone overrides them.
 *
 * <p>The tree above the root is kept in the permissions file in the game directory: loaded when the
 * helper is built at start, written on the tick after a change and when the server stops.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public class ZonedPermissionHelper {

    /** Operators are players with at least this op level. */
    private static final int OP_LEVEL = 2;
    private static final String PROP_PRIORITY = "su.internal.group.priority";
    private static final String PROP_PARENTS = "su.internal.group.parents";
    public static final String PERM_GUI = "su.gui.permissions";

    private final RootZone rootZone = new RootZone();
    private final ServerZone serverZone = new ServerZone(rootZone);
    /** Registered permission nodes with their default level. */
    private final Map<String, DefaultPermissionLevel> registeredPermissions = new TreeMap<>();
    private final Map<String, String> descriptions = new HashMap<>();
    private final File file;
    /** False while the permission system is switched off: a check then answers by the node's registered default. */
    private final boolean zoned;
    private boolean dirty;

    /** What the permissions file holds: the groups and areas, and one row per player. */
    private static final class Store {
        PermissionCodec.Core core;
        Map<UUID, PermissionCodec.User> users;
    }

    /** Builds the tree and loads the stored part of it from {@code file}, when it exists. */
    public ZonedPermissionHelper(File file, boolean zoned) {
        this.file = file;
        this.zoned = zoned;
        // The editor's own node; registered here so it has a row an admin can grant.
        registerPermission(PERM_GUI, DefaultPermissionLevel.OP, "Edit groups in the permissions GUI");
        Store store = DataManager.load(Store.class, file);
        if (store != null) {
            // The same codec the shard layer uses, so the file and the network rows read alike.
            if (store.core != null) {
                PermissionCodec.applyCore(serverZone, store.core, new HashMap<>(), new HashMap<>());
            }
            if (store.users != null) {
                store.users.forEach((uuid, user) -> PermissionCodec.applyUser(serverZone, uuid, user, null));
            }
        }
    }

    // ------------------------------------------------------------ registration

    /** Registers a node with the level that holds it by default and its description. */
    public void registerPermission(String node, DefaultPermissionLevel level, String description) {
        registeredPermissions.put(node, level);
        registerPermissionDescription(node, description);
        Map<String, Zone.PermissionList> defaults = rootZone.getGroupPermissions();
        // An explicit false for everyone keeps an OP or NONE node closed even under an ALL wildcard.
        defaults.computeIfAbsent(Zone.GROUP_DEFAULT, g -> new Zone.PermissionList())
                .put(node, Boolean.toString(level == DefaultPermissionLevel.ALL));
        if (level == DefaultPermissionLevel.OP) {
            defaults.computeIfAbsent(Zone.GROUP_OPERATORS, g -> new Zone.PermissionList()).put(node, "true");
        }
    }

    public void registerPermissionDescription(String node, String description) {
        descriptions.put(node, description);
    }

    /** Registers a property with the value everybody has by default. */
    public void registerPermissionProperty(String node, String defaultValue, String description) {
        rootZone.getGroupPermissions().computeIfAbsent(Zone.GROUP_DEFAULT, g -> new Zone.PermissionList())
                .put(node, defaultValue);
        registerPermissionDescription(node, description);
    }

    /** Registers a property with the value operators have by default. */
    public void registerPermissionPropertyOp(String node, String defaultValue, String description) {
        rootZone.getGroupPermissions().computeIfAbsent(Zone.GROUP_OPERATORS, g -> new Zone.PermissionList())
                .put(node, defaultValue);
        registerPermissionDescription(node, description);
    }

    /** Registered nodes with their default level. */
    public Map<String, DefaultPermissionLevel> getRegisteredPermissions() {
        return registeredPermissions;
    }

    /** Every node named anywhere: registered, described, or set in any list of the tree. */
    public Set<String> enumAllPermissions() {
        Set<String> nodes = new TreeSet<>(registeredPermissions.keySet());
        nodes.addAll(descriptions.keySet());
        for (Zone zone : serverZone.getZones()) {
            zone.getGroupPermissions().values().forEach(list -> nodes.addAll(list.keySet()));
            zone.getPlayerPermissions().values().forEach(list -> nodes.addAll(list.keySet()));
        }
        return nodes;
    }

    public boolean isDefaultOpNode(String node) {
        return registeredPermissions.get(node) == DefaultPermissionLevel.OP;
    }

    /** The registered description, or null. */
    public String getPermissionDescription(String node) {
        return descriptions.get(node);
    }

    // ------------------------------------------------------------------ checks

    /** The player's access at their own position. */
    public boolean checkPermission(ServerPlayer player, String node) {
        return check(UserIdent.get(player), player.m_20310_(OP_LEVEL), new WorldPoint(player), node);
    }

    /** The player's access where they stand when online, else server-wide. */
    public boolean checkUserPermission(UserIdent ident, String node) {
        ServerPlayer player = ident.getPlayerMP();
        return player != null ? checkPermission(player, node) : check(ident, false, null, node);
    }

    /** The player's access at a point (protection checks at the target's position). */
    public boolean checkUserPermission(UserIdent ident, WorldPoint point, String node) {
        ServerPlayer player = ident.getPlayerMP();
        return check(ident, player != null && player.m_20310_(OP_LEVEL), point, node);
    }

    private boolean check(UserIdent ident, boolean operator, WorldPoint point, String node) {
        List<String> groups = groupsOf(ident, operator);
        for (Zone zone : zoned ? zonesAt(point) : List.<Zone>of(rootZone)) {
            String value = lookup(zone.getPlayerPermissions(ident), node);
            for (int i = 0; value == null && i < groups.size(); i++) {
                value = lookup(zone.getGroupPermissions(groups.get(i)), node);
            }
            if (value != null) {
                return "true".equals(value);
            }
        }
        return false;
    }

    /** The zones that apply at a point, most specific first; without a point the server and root. */
    private List<Zone> zonesAt(WorldPoint point) {
        List<Zone> zones = new ArrayList<>();
        WorldZone world = point == null ? null : serverZone.getWorldZones().get(point.getDimension());
        if (world != null) {
            List<AreaZone> areas = new ArrayList<>();
            for (AreaZone area : world.getAreaZones()) {
                if (area.contains(point)) {
                    areas.add(area);
                }
            }
            areas.sort(Comparator.comparingInt(AreaZone::getPriority).reversed().thenComparingInt(Zone::getId));
            zones.addAll(areas);
            zones.add(world);
        }
        zones.add(serverZone);
        zones.add(rootZone);
        return zones;
    }

    /** The player's groups in the order they are asked: by priority with parents, then the system groups. */
    private List<String> groupsOf(UserIdent ident, boolean operator) {
        List<String> direct = new ArrayList<>(serverZone.getStoredPlayerGroupEntries(ident));
        direct.sort(Comparator.comparingInt(this::groupPriority).reversed().thenComparing(Comparator.naturalOrder()));
        if (operator) {
            direct.add(Zone.GROUP_OPERATORS);
        }
        direct.add(Zone.GROUP_DEFAULT);
        Set<String> ordered = new LinkedHashSet<>();
        for (String group : direct) {
            addWithParents(group, ordered);
        }
        return new ArrayList<>(ordered);
    }

    private void addWithParents(String group, Set<String> ordered) {
        // The set also stops a loop of parents naming each other.
        if (!ordered.add(group)) {
            return;
        }
        String parents = getGroupPermissionProperty(group, PROP_PARENTS);
        if (parents != null) {
            for (String parent : parents.split(",")) {
                if (!parent.isBlank()) {
                    addWithParents(parent.trim(), ordered);
                }
            }
        }
    }

    private int groupPriority(String group) {
        try {
            return Integer.parseInt(getGroupPermissionProperty(group, PROP_PRIORITY));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The node's value in one list: the node itself, else the nearest {@code .*} above it, else {@code *}. */
    private static String lookup(Map<String, String> list, String node) {
        if (list == null) {
            return null;
        }
        String value = list.get(node);
        for (int dot = node.lastIndexOf('.'); value == null && dot > 0; dot = node.lastIndexOf('.', dot - 1)) {
            value = list.get(node.substring(0, dot) + ".*");
        }
        return value != null ? value : list.get("*");
    }

    // ------------------------------------------------------------------- edits

    public ServerZone getServerZone() {
        return serverZone;
    }

    public void setGroupPermission(String group, String node, boolean value) {
        serverZone.setGroupPermissionProperty(group, node, Boolean.toString(value));
    }

    public void setGroupPermissionProperty(String group, String node, String value) {
        serverZone.setGroupPermissionProperty(group, node, value);
    }

    /** The group's server-wide value of a node, or null when unset. */
    public String getGroupPermissionProperty(String group, String node) {
        Zone.PermissionList list = serverZone.getGroupPermissions(group);
        return list == null ? null : list.get(node);
    }

    /** A player's server-wide value of a property: their own, else their groups' in the order they are asked, else the registered default; null when unset. */
    public String getUserPermissionProperty(UserIdent ident, String node) {
        String value = lookupExact(serverZone.getPlayerPermissions(ident), node);
        ServerPlayer player = ident.getPlayerMP();
        List<String> groups = groupsOf(ident, player != null && player.m_20310_(OP_LEVEL));
        for (int i = 0; value == null && i < groups.size(); i++) {
            value = getGroupPermissionProperty(groups.get(i), node);
        }
        for (int i = 0; value == null && i < groups.size(); i++) {
            value = lookupExact(rootZone.getGroupPermissions(groups.get(i)), node);
        }
        return value;
    }

    private static String lookupExact(Map<String, String> list, String node) {
        return list == null ? null : list.get(node);
    }

    public void setPlayerPermissionProperty(UserIdent ident, String node, String value) {
        serverZone.setPlayerPermissionProperty(ident, node, value);
    }

    public boolean groupExists(String group) {
        return serverZone.groupExists(group);
    }

    /** Creates an empty group; false when the name is taken. */
    public boolean createGroup(String group) {
        if (serverZone.groupExists(group)) {
            return false;
        }
        serverZone.getGroupPermissions().put(group, new Zone.PermissionList());
        MinecraftForge.EVENT_BUS.post(new PermissionEvent.Group.Create(group));
        return true;
    }

    public boolean deleteGroup(String group) {
        return serverZone.deleteGroup(group);
    }

    /**
     * Renames a group in every zone, every membership and every parent list naming it. System
     * groups, unknown groups and taken names are refused.
     */
    public boolean renameGroup(String from, String to) {
        if (Zone.isSystemGroup(from) || !serverZone.groupExists(from) || serverZone.groupExists(to)) {
            return false;
        }
        for (Zone zone : serverZone.getZones()) {
            Zone.PermissionList list = zone.getGroupPermissions().remove(from);
            if (list != null) {
                zone.getGroupPermissions().put(to, list);
            }
        }
        for (Map.Entry<UserIdent, Set<String>> e : serverZone.getPlayerGroups().entrySet()) {
            if (e.getValue().remove(from)) {
                e.getValue().add(to);
                MinecraftForge.EVENT_BUS.post(new PermissionEvent.User.ModifyGroups(e.getKey()));
            }
        }
        MinecraftForge.EVENT_BUS.post(new PermissionEvent.Group.Delete(from));
        MinecraftForge.EVENT_BUS.post(new PermissionEvent.Group.Create(to));
        for (String group : serverZone.getGroups()) {
            String parents = getGroupPermissionProperty(group, PROP_PARENTS);
            if (parents == null) {
                continue;
            }
            List<String> names = new ArrayList<>();
            for (String parent : parents.split(",")) {
                names.add(parent.trim().equals(from) ? to : parent.trim());
            }
            if (names.contains(to)) {
                setGroupPermissionProperty(group, PROP_PARENTS, String.join(",", names));
            }
        }
        return true;
    }

    // ------------------------------------------------------------- persistence

    /**
     * Marks the store for saving on the next tick, on the game thread.
     *
     * @param saveNow true writes the file at once instead
     */
    public void setDirty(boolean saveNow) {
        dirty = true;
        if (saveNow) {
            save();
        }
    }

    /** Writes the tree above the root to the permissions file. */
    private void save() {
        Store store = new Store();
        store.core = PermissionCodec.captureCore(serverZone, Collections.emptyMap(), Collections.emptyMap());
        store.users = PermissionCodec.captureAllUsers(serverZone, null);
        DataManager.save(store, file);
        dirty = false;
    }

    /** Every change made through the API is saved. */
    @SubscribeEvent
    public static void onPermissionChanged(PermissionEvent event) {
        if (APIRegistry.perms != null) {
            APIRegistry.perms.setDirty(false);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && APIRegistry.perms != null && APIRegistry.perms.dirty) {
            APIRegistry.perms.save();
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        if (APIRegistry.perms != null) {
            APIRegistry.perms.save();
        }
    }

    /** A player who logs in becomes known to the store, so their name resolves while they are offline. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (APIRegistry.perms != null && event.getEntity() instanceof ServerPlayer player) {
            UserIdent ident = UserIdent.get(player);
            if (!APIRegistry.perms.serverZone.getPlayerGroups().containsKey(ident)) {
                APIRegistry.perms.serverZone.registerPlayer(ident);
                APIRegistry.perms.setDirty(false);
            }
        }
    }
}
