package net.bravotec.shuruisutilities.shard;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.bravotec.shuruisutilities.api.UserIdent;
import net.bravotec.shuruisutilities.api.permissions.AreaZone;
import net.bravotec.shuruisutilities.api.permissions.RootZone;
import net.bravotec.shuruisutilities.api.permissions.ServerZone;
import net.bravotec.shuruisutilities.api.permissions.WorldZone;
import net.bravotec.shuruisutilities.api.permissions.Zone;
import net.bravotec.shuruisutilities.api.permissions.Zone.PermissionList;
import net.bravotec.shuruisutilities.commons.selections.AreaBase;
import net.bravotec.shuruisutilities.commons.selections.AreaShape;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Serializes the permission hierarchy to JSON for the shared store, and merges incoming rows
 * into a live {@link ServerZone}.
 *
 * <p>Groups and areas travel together in one <em>core</em>; each player travels in a row of
 * their own. Every group and player slice carries a modification stamp, and an incoming value
 * only replaces a local one whose stamp is older or unset.
 */
public final class PermissionCodec {

    private PermissionCodec() {
    }

    /** One Gson for the whole codec. */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Zone key for the server-wide permission zone. */
    public static final String SERVER_KEY = "_SERVER_";
    /** Player-slice key for a player's group memberships. */
    public static final String GROUPS_KEY = "_GROUPS_";

    /**
     * How far in the future an incoming stamp may lie before it is clamped to the local time,
     * so a shard with a fast clock cannot set a stamp that local edits never get past.
     */
    private static final long CLOCK_SKEW_TOLERANCE_MILLIS = 5 * 60 * 1000L;

    /** The shared core: groups and areas. */
    public static final class Core {
        /** zoneKey -> group name -> permission list. */
        public Map<String, Map<String, List<String>>> groups = new TreeMap<>();
        public List<WorldData> worlds = new ArrayList<>();
        /**
         * Deletion tombstones: item key ({@link #groupKey} / {@link #areaKey}) -> stamp of the
         * deletion, so a deletion on one shard reaches the others.
         */
        public Map<String, Long> removed = new TreeMap<>();
        /**
         * Per-group modification stamps, keyed by {@link #groupVersionKey(String, String)}.
         * Absent means unstamped.
         */
        public Map<String, Long> groupVersions = new TreeMap<>();
    }

    /** Composite key for one group within the core: zone + {@code \0} + group name. */
    public static String groupVersionKey(final String zoneKey, final String group) {
        return zoneKey + "\u0000" + group;
    }

    /** One world: its dimension id and its areas. */
    public static final class WorldData {
        public String dim;
        public List<AreaData> areas = new ArrayList<>();
    }

    /** One area: name + priority + geometry. */
    public static final class AreaData {
        public String name;
        public int priority;
        public AreaBase area;
        public AreaShape shape;
    }

    /**
     * One player row: their name, group memberships, and the non-empty per-zone permission lists,
     * keyed by zone key.
     */
    public static final class User {
        public String name;
        public List<String> groups = new ArrayList<>();
        public Map<String, List<String>> perms = new TreeMap<>();
        /**
         * Modification stamps for this player's slices: zone key -> stamp for each zone, plus
         * {@code "_GROUPS_"} for the memberships. Absent means unstamped.
         */
        public Map<String, Long> versions = new TreeMap<>();
    }

    /** Zone to shared-store key, or {@code null} for the {@link RootZone} and unknown zone types. */
    public static String zoneKey(final Zone zone) {
        if (zone instanceof RootZone) {
            return null;
        }
        if (zone instanceof ServerZone) {
            return SERVER_KEY;
        }
        if (zone instanceof WorldZone) {
            return "world|" + ((WorldZone) zone).getDimensionID();
        }
        if (zone instanceof AreaZone) {
            return "area|" + ((AreaZone) zone).getWorldZone().getDimensionID() + "|"
                    + ((AreaZone) zone).getShortName();
        }
        return null;
    }

    /** Shared-store key for one world zone. */
    public static String worldKey(final String dimensionId) {
        return "world|" + dimensionId;
    }

    /** Shared-store key for one group's tombstone/identity. */
    public static String groupKey(final String group) {
        return "group|" + group;
    }

    /** Shared-store key for one area's tombstone/identity. */
    public static String areaKey(final String dimensionId, final String areaName) {
        return "area|" + dimensionId + "|" + areaName;
    }

    /**
     * Set by {@link #applyCore} or {@link #applyUser} when an incoming value was declined because
     * the local stamp was at least as new.
     */
    public static final class StaleReport {
        public boolean declined;
    }

    // --- capture (serialize the live hierarchy) ---

    /**
     * Serializes the core. {@code tombstones} is the store's deletion map so a deleted
     * group/area replicates as a delete.
     */
    public static Core captureCore(final ServerZone serverZone,
                                   final Map<String, Long> tombstones,
                                   final Map<String, Long> groupVersions) {
        final Core core = new Core();
        for (final Zone zone : serverZone.getZones()) {
            final String key = zoneKey(zone);
            if (key == null) {
                continue;
            }
            final Map<String, List<String>> groups = new TreeMap<>();
            for (final Map.Entry<String, PermissionList> entry : zone.getGroupPermissions().entrySet()) {
                groups.put(entry.getKey(), entry.getValue().toList());
                final Long ver = groupVersions.get(groupVersionKey(key, entry.getKey()));
                if (ver != null) {
                    core.groupVersions.put(groupVersionKey(key, entry.getKey()), ver);
                }
            }
            if (!groups.isEmpty()) {
                core.groups.put(key, groups);
            }
        }
        for (final WorldZone world : serverZone.getWorldZones().values()) {
            final WorldData wd = new WorldData();
            wd.dim = world.getDimensionID();
            for (final AreaZone area : world.getAreaZones()) {
                final AreaData ad = new AreaData();
                ad.name = area.getShortName();
                ad.priority = area.getPriority();
                ad.area = area.getArea();
                ad.shape = area.getShape();
                wd.areas.add(ad);
            }
            wd.areas.sort((a, b) -> a.name.compareTo(b.name));
            core.worlds.add(wd);
        }
        core.worlds.sort((a, b) -> a.dim.compareTo(b.dim));
        core.removed.putAll(tombstones);
        return core;
    }

    /**
     * Serializes one player: their non-empty per-zone permissions and group memberships,
     * stamped with {@code sliceVersions} (zone key, or {@link #GROUPS_KEY}).
     */
    public static User captureUser(final ServerZone serverZone, final UserIdent ident,
                                   final Map<String, Long> sliceVersions) {
        final User user = new User();
        user.name = ident.getUsername();
        for (final Zone zone : serverZone.getZones()) {
            final String key = zoneKey(zone);
            if (key == null) {
                continue;
            }
            final PermissionList perms = zone.getPlayerPermissions(ident);
            if (perms != null && !perms.isEmpty()) {
                final List<String> list = perms.toList();
                if (!list.isEmpty()) {
                    user.perms.put(key, list);
                }
            }
        }
        final Set<String> groups = serverZone.getPlayerGroups().get(ident);
        if (groups != null) {
            user.groups.addAll(groups);
            Collections.sort(user.groups);
        }
        if (sliceVersions != null && !sliceVersions.isEmpty()) {
            user.versions.putAll(sliceVersions);
        }
        return user;
    }

    /**
     * Captures one row per known UUID player, reading each player's slice stamps from
     * {@code userVersions} (uuid -> {@code sliceKey -> stamp}).
     */
    public static Map<UUID, User> captureAllUsers(final ServerZone serverZone,
                                                  final Map<UUID, Map<String, Long>> userVersions) {
        final Map<UUID, User> out = new LinkedHashMap<>();
        // Collect every known player from all non-root zones and the group memberships.
        final Set<UserIdent> idents = new HashSet<>();
        for (final Zone zone : serverZone.getZones()) {
            if (zoneKey(zone) == null) {
                continue;
            }
            idents.addAll(zone.getPlayerPermissions().keySet());
        }
        idents.addAll(serverZone.getPlayerGroups().keySet());
        for (final UserIdent ident : idents) {
            if (ident == null || !ident.hasUuid()) {
                continue;
            }
            final Map<String, Long> slice = userVersions == null ? null : userVersions.get(ident.getUuid());
            out.put(ident.getUuid(), captureUser(serverZone, ident, slice));
        }
        return out;
    }

    // --- apply (merge an incoming row into the live hierarchy) ---

    /**
     * Merges the core into the live hierarchy without reporting declined groups. Returns whether
     * anything in the hierarchy changed.
     */
    public static boolean applyCore(final ServerZone s, final Core c,
                                    final Map<String, Long> tombstones,
                                    final Map<String, Long> groupVersions) {
        return applyCore(s, c, tombstones, groupVersions, null);
    }

    /**
     * Merges the core into the live hierarchy: creates or updates areas, replaces a group only
     * when its incoming stamp is newer or the local one is unset, and applies tombstones newer
     * than the last applied one. Declined groups are reported through {@code stale} if given.
     * Returns whether anything in the hierarchy changed.
     */
    public static boolean applyCore(final ServerZone s, final Core c,
                                    final Map<String, Long> appliedTombstones,
                                    final Map<String, Long> groupVersions,
                                    final StaleReport stale) {
        boolean changed = false;
        if (c == null) {
            return false;
        }
        if (c.worlds != null) {
            for (final WorldData wd : c.worlds) {
                if (wd == null || wd.dim == null) {
                    continue;
                }
                final WorldZone world = s.getWorldZone(wd.dim);
                if (wd.areas == null) {
                    continue;
                }
                for (final AreaData ad : wd.areas) {
                    if (ad == null || ad.name == null || ad.area == null) {
                        continue;
                    }
                    final AreaZone existing = world.getAreaZone(ad.name);
                    if (existing == null) {
                        final AreaZone made = new AreaZone(world, ad.name, ad.area, s.nextZoneID());
                        made.setPriority(ad.priority);
                        if (ad.shape != null) {
                            made.setShape(ad.shape);
                        }
                        changed = true;
                        continue;
                    }
                    if (!sameArea(existing.getArea(), ad.area)) {
                        existing.setArea(ad.area);
                        changed = true;
                    }
                    if (existing.getPriority() != ad.priority) {
                        existing.setPriority(ad.priority);
                        changed = true;
                    }
                    if (ad.shape != null && existing.getShape() != ad.shape) {
                        existing.setShape(ad.shape);
                        changed = true;
                    }
                }
            }
        }
        if (c.groups != null) {
            final Map<String, Long> incomingVersions = c.groupVersions == null ? Map.of() : c.groupVersions;
            for (final Map.Entry<String, Map<String, List<String>>> zEntry : c.groups.entrySet()) {
                final String zoneKey = zEntry.getKey();
                final Zone z = resolveZone(s, zoneKey, false);
                if (z == null) {
                    continue;
                }
                for (final Map.Entry<String, List<String>> gEntry : zEntry.getValue().entrySet()) {
                    final String versionKey = groupVersionKey(zoneKey, gEntry.getKey());
                    final long inVersion = incomingVersions.getOrDefault(versionKey, 0L);
                    final long localVersion = groupVersions.getOrDefault(versionKey, 0L);
                    final PermissionList incoming = PermissionList.fromList(gEntry.getValue());
                    final PermissionList current = z.getGroupPermissions(gEntry.getKey());
                    if (current != null && current.equals(incoming)) {
                        // Identical content: absorb a newer version without marking dirty.
                        adoptUserVersion(groupVersions, versionKey, inVersion, localVersion);
                        continue;
                    }
                    if (inVersion <= localVersion && localVersion > 0L) {
                        // Local stamp is at least as new: keep the local group.
                        if (stale != null) {
                            stale.declined = true;
                        }
                        continue;
                    }
                    z.getGroupPermissions().put(gEntry.getKey(), incoming);
                    adoptUserVersion(groupVersions, versionKey, inVersion, localVersion);
                    changed = true;
                }
            }
        }
        // Deletions: a tombstone is applied only when newer than the last one applied for the
        // same key.
        if (c.removed != null) {
            for (final Map.Entry<String, Long> tomb : c.removed.entrySet()) {
                final Long already = appliedTombstones.get(tomb.getKey());
                if (already != null && already >= tomb.getValue()) {
                    continue;
                }
                appliedTombstones.put(tomb.getKey(), tomb.getValue());
                if (applyRemoval(s, tomb.getKey())) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    private static boolean sameArea(final AreaBase a, final AreaBase b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.getLowPoint().equals(b.getLowPoint()) && a.getHighPoint().equals(b.getHighPoint());
    }

    /** Removes one group or area from the live hierarchy by its store key. Returns whether anything
     * was removed. */
    private static boolean applyRemoval(final ServerZone s, final String key) {
        if (key == null) {
            return false;
        }
        if (key.startsWith("group|")) {
            return s.deleteGroup(key.substring("group|".length()));
        }
        if (key.startsWith("area|")) {
            // area|<dim>|<name>, split at the first '|' so a name containing '|' still round-trips.
            final String rest = key.substring("area|".length());
            final int split = rest.indexOf('|');
            if (split < 0) {
                return false;
            }
            final WorldZone world = s.getWorldZones().get(rest.substring(0, split));
            if (world == null) {
                return false;
            }
            final AreaZone area = world.getAreaZone(rest.substring(split + 1));
            return area != null && world.removeAreaZone(area);
        }
        return false;
    }

    /**
     * Applies one player row without reporting declined slices.
     *
     * @see #applyUser(ServerZone, UUID, User, Map, StaleReport)
     */
    public static boolean applyUser(final ServerZone s, final UUID uuid, final User user,
                                    final Map<String, Long> localVersions) {
        return applyUser(s, uuid, user, localVersions, null);
    }

    /**
     * Applies one player row slice by slice: each zone's permissions and the group memberships
     * are replaced only when the incoming stamp is newer than the local one in
     * {@code localVersions}, or the local one is unset. Adopted stamps are written back into
     * {@code localVersions}; declined slices are reported through {@code stale} if given.
     *
     * @param uuid          the player
     * @param user          the row to apply
     * @param localVersions the player's per-slice stamps, updated in place; {@code null} treats
     *                      every slice as unstamped
     * @return {@code true} if anything changed
     */
    public static boolean applyUser(final ServerZone s, final UUID uuid, final User user,
                                    final Map<String, Long> localVersions, final StaleReport stale) {
        if (uuid == null || user == null) {
            return false;
        }
        final UserIdent ident = UserIdent.get(uuid, user.name);
        if (ident == null) {
            return false;
        }
        boolean changed = false;
        s.registerPlayer(ident);
        final Map<String, Long> incomingVersions = user.versions == null ? Map.of() : user.versions;
        for (final Zone zone : s.getZones()) {
            final String key = zoneKey(zone);
            if (key == null) {
                continue;
            }
            final long inVersion = incomingVersions.getOrDefault(key, 0L);
            final long localVersion = localVersions == null ? 0L
                    : localVersions.getOrDefault(key, 0L);
            final List<String> incoming = user.perms == null ? null : user.perms.get(key);
            final PermissionList current = zone.getPlayerPermissions(ident);
            if (incoming != null && !incoming.isEmpty()) {
                final PermissionList wanted = PermissionList.fromList(incoming);
                if (current != null && current.equals(wanted)) {
                    adoptUserVersion(localVersions, key, inVersion, localVersion);
                    continue;
                }
                // Keep the local slice when its stamp is set and at least as new as the incoming one.
                if (inVersion <= localVersion && localVersion > 0L) {
                    if (stale != null) {
                        stale.declined = true;
                    }
                    continue;
                }
                zone.getPlayerPermissions().put(ident, wanted);
                adoptUserVersion(localVersions, key, inVersion, localVersion);
                changed = true;
            } else if (current != null && !current.isEmpty()) {
                if (inVersion <= localVersion && localVersion > 0L) {
                    if (stale != null) {
                        stale.declined = true;
                    }
                    continue;
                }
                zone.getPlayerPermissions().remove(ident);
                adoptUserVersion(localVersions, key, inVersion, localVersion);
                changed = true;
            }
        }
        // Group memberships, gated the same way as the permission slices.
        final long inGroupsVersion = incomingVersions.getOrDefault(GROUPS_KEY, 0L);
        final long localGroupsVersion = localVersions == null ? 0L
                : localVersions.getOrDefault(GROUPS_KEY, 0L);
        final Set<String> wantedGroups = new HashSet<>(user.groups == null ? List.of() : user.groups);
        final Set<String> currentGroups = s.getPlayerGroups().get(ident);
        if (currentGroups != null && currentGroups.equals(wantedGroups)) {
            adoptUserVersion(localVersions, GROUPS_KEY, inGroupsVersion, localGroupsVersion);
        } else if (inGroupsVersion <= localGroupsVersion && localGroupsVersion > 0L) {
            if (stale != null) {
                stale.declined = true;
            }
        } else {
            s.getPlayerGroups().put(ident, new HashSet<>(wantedGroups));
            adoptUserVersion(localVersions, GROUPS_KEY, inGroupsVersion, localGroupsVersion);
            changed = true;
        }
        // A player with group memberships gets a player permission entry.
        final Set<String> storedGroups = s.getPlayerGroups().get(ident);
        if (storedGroups != null && !storedGroups.isEmpty()) {
            s.getOrCreatePlayerPermissions(ident);
        }
        return changed;
    }

    /**
     * Stores {@code inVersion} as the local stamp for {@code key} when it is newer than
     * {@code localVersion}. A stamp more than {@link #CLOCK_SKEW_TOLERANCE_MILLIS} in the future
     * is clamped to the local time. A no-op when {@code localVersions} is null.
     */
    private static void adoptUserVersion(final Map<String, Long> localVersions, final String key,
                                         final long inVersion, final long localVersion) {
        if (localVersions == null || inVersion <= localVersion) {
            return;
        }
        final long now = System.currentTimeMillis();
        long stamp = inVersion;
        if (inVersion > now + CLOCK_SKEW_TOLERANCE_MILLIS) {
            LoggingHandler.sulog.warn("[shard] A permission stamp for slice {} is {} ms in the future, "
                    + "which points to clock skew between shards. Clamping it so it cannot pin the "
                    + "value; check NTP on the backends.", key, inVersion - now);
            stamp = now;
            // If the clamped stamp is not newer than the local one, keep the local one.
            if (stamp <= localVersion) {
                return;
            }
        }
        localVersions.put(key, stamp);
    }

    /**
     * Resolve a zone key to the live zone, or {@code null} if it is unknown. A missing world is
     * created only when {@code createWorld} is {@code true}; an area is never created.
     */
    private static Zone resolveZone(final ServerZone s, final String key, final boolean createWorld) {
        if (key == null) {
            return null;
        }
        if (SERVER_KEY.equals(key)) {
            return s;
        }
        if (key.startsWith("world|")) {
            final String dim = key.substring("world|".length());
            WorldZone w = s.getWorldZones().get(dim);
            if (w == null && createWorld) {
                w = s.getWorldZone(dim);
            }
            return w;
        }
        if (key.startsWith("area|")) {
            // Split at the first '|': dimension id before it, area name after it.
            final String rest = key.substring("area|".length());
            final int split = rest.indexOf('|');
            if (split < 0) {
                return null;
            }
            final String dim = rest.substring(0, split);
            final String areaName = rest.substring(split + 1);
            final WorldZone w = s.getWorldZones().get(dim);
            return w == null ? null : w.getAreaZone(areaName);
        }
        return null;
    }

    // --- JSON ---

    public static String toJson(final Object o) {
        return GSON.toJson(o);
    }

    /** Lenient parse of the core; absent collections become empty rather than {@code null}. */
    public static Core coreFromJson(final String json) {
        try {
            final Core c = GSON.fromJson(json, Core.class);
            if (c == null) {
                return null;
            }
            if (c.groups == null) {
                c.groups = new TreeMap<>();
            }
            if (c.worlds == null) {
                c.worlds = new ArrayList<>();
            }
            if (c.removed == null) {
                c.removed = new TreeMap<>();
            }
            if (c.groupVersions == null) {
                c.groupVersions = new TreeMap<>();
            }
            return c;
        } catch (final Throwable t) {
            LoggingHandler.sulog.error("[shard] The shared permission core could not be read: {}", t.toString());
            return null;
        }
    }

    /** Lenient parse of a player row; same {@code null}-collection guard as the core. */
    public static User userFromJson(final String json) {
        try {
            final User u = GSON.fromJson(json, User.class);
            if (u == null) {
                return null;
            }
            if (u.groups == null) {
                u.groups = new ArrayList<>();
            }
            if (u.perms == null) {
                u.perms = new HashMap<>();
            }
            if (u.versions == null) {
                u.versions = new HashMap<>();
            }
            return u;
        } catch (final Throwable t) {
            LoggingHandler.sulog.error("[shard] A shared permission row could not be read: {}", t.toString());
            return null;
        }
    }

}
