package net.bravotec.shuruisutilities.shard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.UserIdent;
import net.bravotec.shuruisutilities.api.permissions.AreaZone;
import net.bravotec.shuruisutilities.api.permissions.PermissionEvent;
import net.bravotec.shuruisutilities.api.permissions.ServerZone;
import net.bravotec.shuruisutilities.api.permissions.Zone;
import net.bravotec.shuruisutilities.permissions.core.CommandTreeResendQueue;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * <p>Bridge between this server's permission tree and the permissions shared across the network.
 *
 * <p>Entry points check {@link #active()} first and return when the shard is off.
 *
 * <p>The work itself lives in {@link PermissionCodec} (capture and apply) and
 * {@link ShardPermissions} (the shared rows).
 *
 * <p><b>The echo problem.</b> {@code applying} guards the problem of applying an
 * incoming change firing the very events this class subscribes to, which would re publish what was
 * just received and start an endless loop between servers.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class ShardPermissionBridge {

    /**
     * Static-only holder; never instantiated.
     */
    private ShardPermissionBridge() {
    }

    /** Players whose permissions changed since the last publish. */
    private static final Set<UUID> DIRTY = ConcurrentHashMap.newKeySet();

    /** What was last published per player, so an unchanged player is never re written. */
    private static final Map<UUID, String> PUBLISHED = new ConcurrentHashMap<>();

    /** Rows held for zones this server does not have; see {@link #parkOrphans}. */
    private static final Map<UUID, Map<String, List<String>>> ORPHANS = new ConcurrentHashMap<>();

    /** Prefetched rows of joining players, keyed by UUID, waiting to be applied. */
    private static final Map<UUID, String> INCOMING = new ConcurrentHashMap<>();

    /** Groups and zones deleted, with the time of deletion. */
    private static final Map<String, Long> TOMBSTONES = new ConcurrentHashMap<>();

    /** When each group was last edited here, per zone. */
    private static final Map<String, Long> GROUP_VERSIONS = new ConcurrentHashMap<>();

    /** Per player, when each part of their permissions was last edited; see {@link PermissionCodec#applyUser}. */
    private static final Map<UUID, Map<String, Long>> USER_VERSIONS = new ConcurrentHashMap<>();

    /**
     * Per key, what {@link PermissionCodec#applyCore} recorded of the copies adopted from the network.
     * Cleared for a group or zone when it is re-created here.
     */
    private static final Map<String, Long> APPLIED = new ConcurrentHashMap<>();

    /** How long a tombstone is kept before being forgotten (30 days). */
    private static final long TOMBSTONE_RETAIN_MILLIS = 30L * 24L * 60L * 60L * 1000L;

    /**
     * JSON of the core last handed to a save. Null forces the next publish to send the core.
     */
    private static volatile String lastCorePublished;
    private static volatile boolean ready;
    /** True only while a change from the network is being written; suppresses publishing the echo. */
    private static volatile boolean applying;

    /** Earliest unpublished edit, and the most recent one. The pair drives the debounce. */
    private static volatile long firstEditAt;
    private static volatile long lastEditAt;

    /**
     * How long after the last permission edit the publisher waits before publishing, in
     * milliseconds. Each new edit pushes the save out by this much again.
     *
     * The save is a blocking network call, so {@link #publish} hands it to {@link ShardExecutor}.
     * Coalescing means a burst of edits is one save, not one save per edit.
     */
    private static final long PUBLISH_DEBOUNCE_MILLIS = 1_500L;

    /**
     * The longest an edit can be held back, in milliseconds. A player hammering the same group keeps
     * pushing the quiet window out; this bounds it so that can never suppress a publish indefinitely.
     */
    private static final long PUBLISH_HARD_CAP_MILLIS = 5_000L;

    /** The join attempts tried before giving up, at 5 second spacing. */
    private static final int JOIN_ATTEMPTS = 5;

    /**
     * Spacing between join attempts in milliseconds, also shown in seconds in the retry log.
     */
    private static final long JOIN_RETRY_MILLIS = 5_000L;

    /** True when the shard is active. The cheap check every entry point runs first. */
    public static boolean active() {
        return ShardPermissions.active();
    }

    /** The server zone, or null if the permission API is not up yet. */
    private static ServerZone serverZone() {
        // Callers treat null as "not ready yet" and return without doing anything.
        return APIRegistry.perms == null ? null : APIRegistry.perms.getServerZone();
    }

    // --- Local edits --------------------------------------------------------

    /**
     * A player's permissions changed on this server. Mark them for publishing and stamp the changed
     * part, a zone or their group list, with the edit time.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onUserPermission(PermissionEvent.User event) {
        // Events raised while applying network changes, and identities without a UUID, are not
        // published.
        if (applying || !active() || event.ident == null || !event.ident.hasUuid())
            return;
        // Changes to the internal group node are not published as permission edits.
        if (event instanceof PermissionEvent.User.ModifyPermission nodeChange
                && "su.internal.player.groups".equals(nodeChange.permissionNode))
            return;
        UUID id = event.ident.getUuid();
        DIRTY.add(id);
        String slice = null;
        if (event instanceof PermissionEvent.User.ModifyPermission zoneChange)
            slice = PermissionCodec.zoneKey(zoneChange.zone);
        else if (event instanceof PermissionEvent.User.ModifyGroups)
            slice = "_GROUPS_";
        // Other user events still mark the player dirty but stamp no version slice.
        if (slice != null)
            USER_VERSIONS.computeIfAbsent(id, k -> new ConcurrentHashMap<>()).put(slice, System.currentTimeMillis());
        requestFastPublish();
    }

    /**
     * An edit just happened; arrange for it to publish soon.
     *
     * This does no network work itself. It only moves two timestamps, and {@link #onServerTick}
     * publishes later.
     *
     * First edit in a burst sets {@code firstEditAt}. Later edits only move {@code lastEditAt}, which
     * pushes the quiet window out without losing the start.
     */
    private static void requestFastPublish() {
        long now = System.currentTimeMillis();
        lastEditAt = now;
        if (firstEditAt == 0L)
            firstEditAt = now;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onGroupPermission(PermissionEvent.Group.ModifyPermission event) {
        if (applying || !active() || event.group == null || event.zone == null)
            return;
        String zoneKey = PermissionCodec.zoneKey(event.zone);
        if (zoneKey == null)
            return;
        // Stamps this group in this zone, so applyCore can compare the local edit time with
        // incoming copies.
        GROUP_VERSIONS.put(PermissionCodec.groupVersionKey(zoneKey, event.group), System.currentTimeMillis());
        requestFastPublish();
    }

    /** A group was deleted here: tombstone it so the next core entry removes it network wide. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onGroupDeleted(PermissionEvent.Group.Delete event) {
        if (applying || !active() || event.group == null)
            return;
        TOMBSTONES.put(PermissionCodec.groupKey(event.group), System.currentTimeMillis());
        requestFastPublish();
    }

    /** A group was created here: clear any old tombstone so the group is not wiped on re-creation. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onGroupCreated(PermissionEvent.Group.Create event) {
        if (applying || !active() || event.group == null)
            return;
        String key = PermissionCodec.groupKey(event.group);
        // Clearing the APPLIED record as well stops an older adopted copy from counting against
        // the new group.
        TOMBSTONES.remove(key);
        APPLIED.remove(key);
        requestFastPublish();
    }

    /** A zone was deleted here: tombstone it so the next core entry removes it network wide. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onZoneDeleted(PermissionEvent.Zone.Delete event) {
        if (applying || !active() || !(event.zone instanceof AreaZone area))
            return;
        // Only area zones are tombstoned; deleting any other zone kind publishes nothing.
        TOMBSTONES.put(PermissionCodec.areaKey(area.getWorldZone().getDimensionID(), area.getShortName()), System.currentTimeMillis());
        requestFastPublish();
    }

    /** A zone was created here: clear any old tombstone so the zone is not wiped on re-creation. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onZoneCreated(PermissionEvent.Zone.Create event) {
        if (applying || !active() || !(event.zone instanceof AreaZone area))
            return;
        String key = PermissionCodec.areaKey(area.getWorldZone().getDimensionID(), area.getShortName());
        TOMBSTONES.remove(key);
        APPLIED.remove(key);
        requestFastPublish();
    }

    // --- Publishing to the shared table -------------------------------------

    /**
     * Publish whatever changed since the last publish: the core row if the shared core moved, and
     * each changed player row. Called after debounced edits, and once more at shutdown.
     *
     * @param zone this server's server zone
     */
    public static void publish(ServerZone zone) {
        if (zone == null || applying || !ready || !active())
            return;
        // A tree with no real groups has been cleared, not edited; do not push that to the network.
        if (looksCleared(zone)) {
            LoggingHandler.sulog.warn("[shard] Not publishing permissions: this server's tree holds no real groups, so it has been cleared "
                    + "rather than edited. The network keeps what it has.");
            return;
        }
        try {
            // Expired tombstones are pruned before capture so they are not sent again.
            pruneTombstones();
            String core = PermissionCodec.toJson(PermissionCodec.captureCore(zone, TOMBSTONES, GROUP_VERSIONS));
            // The baseline moves before the save lands. If the save fails, the executor sets it
            // back to null so the next publish sends the core again.
            String corePush = core.equals(lastCorePublished) ? null : core;
            if (corePush != null)
                lastCorePublished = core;

            List<ShardPermissions.UserRow> rows = new ArrayList<>();
            // Iterates over a copy and removes each id before capturing it. An edit that re-adds
            // the id during capture leaves it dirty for the next publish.
            for (UUID id : new ArrayList<>(DIRTY)) {
                DIRTY.remove(id);
                UserIdent ident = UserIdent.get(id);
                if (ident == null)
                    continue;
                PermissionCodec.User user = PermissionCodec.captureUser(zone, ident, USER_VERSIONS.get(id));
                mergeOrphans(id, user);
                String json = PermissionCodec.toJson(user);
                // PUBLISHED is updated before the save. A failed save removes these entries and
                // re-marks the players dirty, so they are not skipped next time.
                if (json.equals(PUBLISHED.get(id)))
                    continue;
                PUBLISHED.put(id, json);
                rows.add(new ShardPermissions.UserRow(id, ident.getUsername(), json));
            }
            if (corePush == null && rows.isEmpty())
                return;
            // The blocking saveCore/saveUsers run on ShardExecutor, not on the calling thread.
            ShardExecutor.submit(() -> {
                // No core to push counts as landed, so only a real save failure resets the core
                // baseline.
                boolean coreLanded = corePush == null || ShardPermissions.saveCore(corePush);
                if (!coreLanded)
                    lastCorePublished = null;
                // Runs even when only the core changed, with an empty list.
                boolean usersLanded = ShardPermissions.saveUsers(rows);
                if (!usersLanded)
                    for (ShardPermissions.UserRow row : rows) {
                        PUBLISHED.remove(row.uuid());
                        DIRTY.add(row.uuid());
                    }
                // On a failed save, mark the store dirty again so the change is retried rather than
                // sitting unpublished until some unrelated edit arrives. Hopping to the game thread
                // keeps the store's setDirty off any other thread.
                if (!coreLanded || !usersLanded) {
                    // setDirty is sent to the game thread through server.execute. With no running
                    // server, nothing is requested.
                    MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                    if (server != null)
                        server.execute(() -> { if (APIRegistry.perms != null) APIRegistry.perms.setDirty(false); requestFastPublish(); });
                }
            });
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not publish permissions: {}", t.toString());
        }
    }

    /**
     * Carry parked rows for zones this server does not have into the snapshot about to be saved,
     * so they survive this save.
     */
    private static void mergeOrphans(UUID id, PermissionCodec.User user) {
        Map<String, List<String>> parked = ORPHANS.get(id);
        if (parked == null)
            return;
        for (Map.Entry<String, List<String>> entry : parked.entrySet())
            user.perms.putIfAbsent(entry.getKey(), entry.getValue());
    }

    private static void pruneTombstones() {
        long cutoff = System.currentTimeMillis() - TOMBSTONE_RETAIN_MILLIS;
        // With 30 days as 2,592,000,000 ms, a tombstone stamped more than that before now is
        // dropped.
        TOMBSTONES.entrySet().removeIf(e -> e.getValue() < cutoff);
    }

    // --- Bootstrap ----------------------------------------------------------

    /**
     * Join this server to the network: send its own core and player rows, then adopt the network's
     * snapshot on the server thread. The join is retried a few times if the database cannot be read.
     */
    public static void bootstrap() {
        if (!active())
            return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerZone zone = serverZone();
        if (server == null || zone == null)
            return;
        String core = PermissionCodec.toJson(PermissionCodec.captureCore(zone, TOMBSTONES, GROUP_VERSIONS));
        List<ShardPermissions.UserRow> rows = new ArrayList<>();
        for (Map.Entry<UUID, PermissionCodec.User> entry : PermissionCodec.captureAllUsers(zone, USER_VERSIONS).entrySet()) {
            String json = PermissionCodec.toJson(entry.getValue());
            // Seeding the baseline means the first publish after joining skips players whose rows
            // were just sent unchanged.
            PUBLISHED.put(entry.getKey(), json);       // seed the publish baseline with this server's own rows
            rows.add(new ShardPermissions.UserRow(entry.getKey(), entry.getValue().name, json));
        }
        // Cleared again in adoptAtBoot, so this only holds between the join and adoption.
        lastCorePublished = core;
        // The join runs off the game thread; the snapshot it returns is carried back to the server
        // thread to be applied.
        ShardExecutor.submit(() -> {
            // Up to 5 joins with 4 sleeps of 5 s between them, so about 20 s of waiting before
            // giving up.
            for (int attempt = 1; attempt <= JOIN_ATTEMPTS; attempt++) {
                ShardPermissions.Snapshot snapshot = ShardPermissions.join(core, rows);
                if (snapshot != null) {
                    // The snapshot is applied on the server thread, never on the executor thread.
                    server.execute(() -> adoptAtBoot(snapshot));
                    return;
                }
                if (attempt < JOIN_ATTEMPTS) {
                    LoggingHandler.sulog.warn("[shard] Could not reach the network's permissions (attempt {} of {}); retrying in {}s.",
                            attempt, JOIN_ATTEMPTS, JOIN_RETRY_MILLIS / 1000L);
                    try {
                        Thread.sleep(JOIN_RETRY_MILLIS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and stops retrying; the error below is still
                        // logged.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            LoggingHandler.sulog.error("[shard] Permissions are NOT syncing: the network could not be read at start. This server is using its local tree only. Fix the database and restart it.");
        });
    }

    /**
     * Puts the snapshot the join returned into force, then opens the bridge to both the pollers and
     * edits leaving here. It runs on the server thread, under {@code applying}.
     */
    private static void adoptAtBoot(ShardPermissions.Snapshot snapshot) {
        ServerZone zone = serverZone();
        if (zone == null)
            return;
        String sharedCore = snapshot.core();
        Map<UUID, String> sharedUsers = snapshot.users();
        int users = 0;
        // While applying is set, events fired by applyCore and applyUser are ignored by the
        // handlers above, so received changes are not marked dirty, stamped or tombstoned.
        applying = true;
        try {
            PermissionCodec.Core core = PermissionCodec.coreFromJson(sharedCore);
            if (core != null) {
                PermissionCodec.applyCore(zone, core, APPLIED, GROUP_VERSIONS);
                // Deletions from the network become local tombstones. This server's next core
                // carries them, and pruning counts from their original times.
                if (core.removed != null)
                    TOMBSTONES.putAll(core.removed);
            }
            for (Map.Entry<UUID, String> entry : sharedUsers.entrySet()) {
                PermissionCodec.User user = PermissionCodec.userFromJson(entry.getValue());
                if (user == null)
                    continue;
                PermissionCodec.applyUser(zone, entry.getKey(), user, USER_VERSIONS.computeIfAbsent(entry.getKey(), k -> new ConcurrentHashMap<>()));
                rememberApplied(zone, entry.getKey(), user);
                users++;
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not adopt the network's permissions: {}", t.toString());
        } finally {
            applying = false;
        }
        LoggingHandler.sulog.info("[shard] Permissions joined to the network: {} player row(s) adopted.", users);
        // ready is set only here. Until then publish, poll and the tick publisher all return
        // early.
        ready = true;
        if (APIRegistry.perms != null)
            APIRegistry.perms.setDirty(false);
        // Forget the core sent at join so the next publish sends the adopted core again.
        lastCorePublished = null;
    }

    /**
     * After applying a row, put the zone store's canonical picture of that player into the publish
     * baseline, so the next publish compares against what was actually stored rather than what was
     * sent.
     */
    private static void rememberApplied(ServerZone zone, UUID id, PermissionCodec.User user) {
        parkOrphans(zone, id, user);
        UserIdent ident = UserIdent.get(id, user.name);
        // With no identity, the baseline is dropped so the next publish of this id is not skipped
        // as unchanged.
        if (ident == null) {
            PUBLISHED.remove(id);
            return;
        }
        // The baseline is recaptured from the tree after applying, so a stored form that differs
        // from the received JSON does not trigger a republish.
        PermissionCodec.User canonical = PermissionCodec.captureUser(zone, ident, USER_VERSIONS.get(id));
        mergeOrphans(id, canonical);
        PUBLISHED.put(id, PermissionCodec.toJson(canonical));
    }

    /**
     * Keep the rows for zones this server does not have, instead of dropping them.
     */
    private static void parkOrphans(ServerZone zone, UUID id, PermissionCodec.User user) {
        Map<String, List<String>> parked = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : user.perms.entrySet()) {
            // The server zone always exists, so its rows are never parked.
            if ("_SERVER_".equals(e.getKey()) || hasZone(zone, e.getKey()))
                continue;
            parked.put(e.getKey(), e.getValue());
        }
        // Each apply replaces the player's whole parked set. A row with no unknown zones clears
        // it.
        if (parked.isEmpty())
            ORPHANS.remove(id);
        else
            ORPHANS.put(id, parked);
    }

    private static boolean hasZone(ServerZone zone, String key) {
        for (Zone z : zone.getZones()) {
            if (key.equals(PermissionCodec.zoneKey(z)))
                return true;
        }
        return false;
    }

    // --- Login path ---------------------------------------------------------

    /**
     * Fetch a joining player's row from the database. The result is applied later, in
     * {@link #applyOnLogin}.
     */
    public static void prefetch(UUID id) {
        if (!active() || id == null)
            return;
        // A null result queues nothing, and applyOnLogin then treats the player as having no row.
        String json = ShardPermissions.loadUser(id);
        if (json != null)
            INCOMING.put(id, json);
    }

    /**
     * Apply a joining player's prefetched row, give a new player the default group, then queue their
     * command tree to be re sent.
     */
    public static void applyOnLogin(ServerPlayer player) {
        if (!active())
            return;
        UUID id = player.m_20148_();
        // Removed before the zone check, so a prefetched row is taken at most once, even when it
        // cannot be applied.
        String json = INCOMING.remove(id);
        ServerZone zone = serverZone();
        if (zone == null)
            return;

        boolean rowUnreadable = false;

        if (json != null) {
            PermissionCodec.User user = PermissionCodec.userFromJson(json);
            if (user != null) {
                applying = true;
                try {
                    PermissionCodec.applyUser(zone, id, user, USER_VERSIONS.computeIfAbsent(id, k -> new ConcurrentHashMap<>()));
                    rememberApplied(zone, id, user);                  // record the stored state as the publish baseline
                } finally {
                    applying = false;
                }
            } else {
                // The row exists but did not parse. Never assign the default group over it: that
                // would be published network wide and replace the player's real permissions.
                rowUnreadable = true;
            }
        }

        // No row at all still allows the default group. Only a row that exists but did not parse
        // blocks it.
        if (!rowUnreadable)
            assignDefaultGroupIfNew(player, zone);

        if (rowUnreadable)
            LoggingHandler.sulog.error("[shard] Permission row for {} exists but could not be parsed. Leaving their groups untouched "
                    + "rather than assigning the default, which would republish it network wide. Their permissions on "
                    + "this server may be incomplete until the row is readable again.", id);

        CommandTreeResendQueue.enqueue(player);
    }

    /**
     * Give a player with no group membership the "player" group, if that group exists and their
     * group list has not been edited.
     */
    private static void assignDefaultGroupIfNew(ServerPlayer player, ServerZone zone) {
        UserIdent ident = UserIdent.get(player);
        if (ident == null || !ident.isPlayer() || ident.isFakePlayer())
            return;
        String defaultGroup = "player";
        if (!zone.groupExists(defaultGroup))
            return; // no default group on this server
        if (!zone.getStoredPlayerGroupEntries(ident).isEmpty())
            return; // already in a group
        Map<String, Long> versions = USER_VERSIONS.get(player.m_20148_());
        // A version of 0 means the group list was never edited here or received with a stamp.
        long groupsVersion = versions == null ? 0L : versions.getOrDefault("_GROUPS_", 0L);
        // A player removed from every group on purpose has a stamp, so the default group is not
        // forced back.
        if (groupsVersion > 0L)
            return; // their group list has been edited; leave it
        zone.addPlayerToGroup(ident, defaultGroup);
    }

    /** A player left this server without their row being applied here; drop the pending copy. */
    public static void forget(UUID id) {
        INCOMING.remove(id);
    }

    // --- Poller apply -------------------------------------------------------

    /** What the poller retrieved, handed on to {@link #apply} as one reference. */
    public record Incoming(String core, List<ShardPermissions.UserRow> rows) {
    }

    /** One pass of reading changes from the database; null when nothing changed. */
    public static Incoming poll(boolean includeCore) {
        if (!ready || !active())
            return null;
        // The core is read only when asked for; user rows are read on every poll.
        String core = includeCore ? ShardPermissions.pollCore() : null;
        List<ShardPermissions.UserRow> rows = ShardPermissions.pollUsers();
        if (core == null && rows.isEmpty())
            return null;
        return new Incoming(core, rows);
    }

    /**
     * Apply what {@link #poll} read to this server's tree, then queue command trees to be re sent.
     */
    public static void apply(Incoming incoming) {
        if (incoming == null)
            return;
        ServerZone zone = serverZone();
        if (zone == null)
            return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        boolean changed = false;
        List<UUID> touched = new ArrayList<>();
        PermissionCodec.StaleReport stale = new PermissionCodec.StaleReport();
        applying = true;
        try {
            PermissionCodec.Core core = PermissionCodec.coreFromJson(incoming.core());
            if (core != null) {
                changed = PermissionCodec.applyCore(zone, core, APPLIED, GROUP_VERSIONS, stale);
                if (core.removed != null)
                    TOMBSTONES.putAll(core.removed);
            }
            for (ShardPermissions.UserRow row : incoming.rows()) {
                PermissionCodec.User user = PermissionCodec.userFromJson(row.json());
                if (user == null)
                    continue;
                // applyUser returns false when nothing changed, so the player gets no command-tree
                // resend. The baseline is still refreshed below.
                if (PermissionCodec.applyUser(zone, row.uuid(), user, USER_VERSIONS.computeIfAbsent(row.uuid(), k -> new ConcurrentHashMap<>()), stale)) {
                    changed = true;
                    touched.add(row.uuid());
                }
                rememberApplied(zone, row.uuid(), user);
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not apply a permission change: {}", t.toString());
        } finally {
            applying = false;
        }
        if (stale.declined) {
            // The shared row was older than something this server had edited, so it was declined
            // rather than applied. Publish again soon so this server's newer copy replaces it.
            // Forgetting the published rows makes the next publish re-emit them too.
            lastCorePublished = null;
            // Only the rows in this poll are forgotten. The other players' baselines still
            // suppress unchanged rows.
            for (ShardPermissions.UserRow row : incoming.rows()) {
                PUBLISHED.remove(row.uuid());
                DIRTY.add(row.uuid());
            }
            LoggingHandler.sulog.info("[shard] Declined an older permission copy from the network and am republishing this server's newer one.");
            // Goes through the debounce rather than publishing from inside apply.
            requestFastPublish();
        }
        if (!changed)
            return;
        if (APIRegistry.perms != null)
            APIRegistry.perms.setDirty(false);
        // With no running server, no command trees are queued, but the dirty mark above is already
        // requested.
        if (server == null)
            return;
        // A core change can affect everyone; a user change only the players touched.
        if (incoming.core() != null)
            CommandTreeResendQueue.enqueueAll();
        else
            for (UUID id : touched)
                CommandTreeResendQueue.enqueue(id);
    }

    /**
     * Run one debounced publish when an edit has been quiet for {@link #PUBLISH_DEBOUNCE_MILLIS}, or
     * has gone unpublished for {@link #PUBLISH_HARD_CAP_MILLIS}. A no-op when the shard is off.
     *
     * Deliberately cheap to call every tick: the common case only reads two timestamps and returns.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END)
            return;
        // A firstEditAt of 0 means nothing is pending; until adoption sets ready, edits wait here.
        if (!active() || !ready || firstEditAt == 0L)
            return;
        long now = System.currentTimeMillis();
        // Publishes once the burst has been quiet for 1.5 s or is 5 s old. Edits at 0, 1000, 2000,
        // 3000 and 4000 ms keep the quiet window open, so the 5000 ms cap fires. A single edit at
        // 0 publishes on the first tick at or after 1500 ms.
        if (now - lastEditAt < PUBLISH_DEBOUNCE_MILLIS && now - firstEditAt < PUBLISH_HARD_CAP_MILLIS)
            return;
        // Cleared before publishing, so an edit made during or after this publish opens a new
        // burst rather than joining the one being sent.
        firstEditAt = 0L;
        lastEditAt = 0L;
        publish(serverZone());
    }

    // --- Shutdown -----------------------------------------------------------

    /** Publish whatever is pending before the server stops. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerStopping(ServerStoppingEvent event) {
        if (!active())
            return;
        // Runs at highest priority so pending edits are handed to the executor before other
        // stopping handlers. It ignores the debounce timers.
        publish(serverZone());
    }

    /**
     * True when the tree has been cleared rather than edited: it holds only system groups.
     */
    private static boolean looksCleared(ServerZone zone) {
        for (String group : zone.getGroupPermissions().keySet())
            if (!Zone.isSystemGroup(group))
                return false;
        return true;
    }

    /** Reset in-memory state. */
    public static void shutdown() {
        // ready goes false, so publish, poll and the tick publisher stay idle until the next
        // adoption.
        DIRTY.clear();
        PUBLISHED.clear();
        ORPHANS.clear();
        INCOMING.clear();
        APPLIED.clear();
        TOMBSTONES.clear();
        GROUP_VERSIONS.clear();
        USER_VERSIONS.clear();
        firstEditAt = 0L;
        lastEditAt = 0L;
        lastCorePublished = null;
        ready = false;
    }
}
