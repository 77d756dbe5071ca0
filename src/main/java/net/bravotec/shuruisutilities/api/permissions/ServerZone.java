package net.bravotec.shuruisutilities.api.permissions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraftforge.common.MinecraftForge;
import net.bravotec.shuruisutilities.api.UserIdent;

/**
 * The server-wide zone and the top of the stored tree: it holds the groups (a group exists when
 * this zone has a list for it, and the system groups always exist), the players' group memberships,
 * the worlds with their areas, and the root zone below it.
 */
public class ServerZone extends Zone {

    private final RootZone rootZone;
    private final Map<String, WorldZone> worldZones = new TreeMap<>();
    private final Map<UserIdent, Set<String>> playerGroups = new HashMap<>();
    private int lastZoneID;

    public ServerZone(RootZone rootZone) {
        super(1);
        this.rootZone = rootZone;
        lastZoneID = 1;
    }

    public RootZone getRootZone() {
        return rootZone;
    }

    /** A fresh zone id. */
    public int nextZoneID() {
        return ++lastZoneID;
    }

    /** The names of all groups, sorted. */
    public Set<String> getGroups() {
        Set<String> groups = new TreeSet<>(getGroupPermissions().keySet());
        groups.add(GROUP_DEFAULT);
        groups.add(GROUP_OPERATORS);
        return groups;
    }

    public boolean groupExists(String group) {
        return getGroups().contains(group);
    }

    /**
     * Removes a group from every zone and every player. System groups and unknown groups are
     * refused.
     */
    public boolean deleteGroup(String group) {
        if (isSystemGroup(group) || !groupExists(group)) {
            return false;
        }
        for (Zone zone : getZones()) {
            zone.getGroupPermissions().remove(group);
        }
        for (Map.Entry<UserIdent, Set<String>> e : playerGroups.entrySet()) {
            if (e.getValue().remove(group)) {
                MinecraftForge.EVENT_BUS.post(new PermissionEvent.User.ModifyGroups(e.getKey()));
            }
        }
        MinecraftForge.EVENT_BUS.post(new PermissionEvent.Group.Delete(group));
        return true;
    }

    /** Every zone of the tree: root, this zone, the worlds and their areas. */
    public Collection<Zone> getZones() {
        List<Zone> zones = new ArrayList<>();
        zones.add(rootZone);
        zones.add(this);
        for (WorldZone world : worldZones.values()) {
            zones.add(world);
            zones.addAll(world.getAreaZones());
        }
        return zones;
    }

    /** The worlds by dimension id (live, mutable). */
    public Map<String, WorldZone> getWorldZones() {
        return worldZones;
    }

    /** The zone of a dimension, created when it does not exist yet. */
    public WorldZone getWorldZone(String dimensionID) {
        WorldZone world = worldZones.get(dimensionID);
        if (world == null) {
            world = new WorldZone(dimensionID, nextZoneID());
            worldZones.put(dimensionID, world);
            MinecraftForge.EVENT_BUS.post(new PermissionEvent.Zone.Create(world));
        }
        return world;
    }

    /** Group memberships by player (live, mutable); the known players are its keys. */
    public Map<UserIdent, Set<String>> getPlayerGroups() {
        return playerGroups;
    }

    /** Makes the player known to the store, so the name can be resolved while they are offline. */
    public void registerPlayer(UserIdent ident) {
        playerGroups.computeIfAbsent(ident, i -> new HashSet<>());
    }

    /** The player's own list in this zone, created when missing. */
    public PermissionList getOrCreatePlayerPermissions(UserIdent ident) {
        return getPlayerPermissions().computeIfAbsent(ident, i -> new PermissionList());
    }

    /** The groups the player was put in (without {@code _ALL_} and {@code _OPS_}). */
    public Set<String> getStoredPlayerGroupEntries(UserIdent ident) {
        Set<String> groups = playerGroups.get(ident);
        return groups == null ? Set.of() : groups;
    }

    public void addPlayerToGroup(UserIdent ident, String group) {
        if (playerGroups.computeIfAbsent(ident, i -> new HashSet<>()).add(group)) {
            MinecraftForge.EVENT_BUS.post(new PermissionEvent.User.ModifyGroups(ident));
        }
    }

    public void removePlayerFromGroup(UserIdent ident, String group) {
        Set<String> groups = playerGroups.get(ident);
        if (groups != null && groups.remove(group)) {
            MinecraftForge.EVENT_BUS.post(new PermissionEvent.User.ModifyGroups(ident));
        }
    }
}
