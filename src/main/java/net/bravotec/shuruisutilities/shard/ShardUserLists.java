package net.bravotec.shuruisutilities.shard;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.BanListEntry;
import net.minecraft.server.players.IpBanList;
import net.minecraft.server.players.IpBanListEntry;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.UserBanList;
import net.minecraft.server.players.UserBanListEntry;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Whitelist, op list and ban lists, synced across the shard network.
 *
 * <h3>Why this is rows, not files</h3>
 * Each ENTRY of each file is its own row keyed on the entry, so two shards
 * editing different entries of the same file do not overwrite each other:
 *
 * <pre>
 *   A adds Notch to the whitelist, B removes a DIFFERENT entry. Whole-file
 *   sync: we push { everything A had, minus Steve } and Notch is gone again.
 *   Row sync: we push { Notch }. Steve's deletion is Steve's business.
 * </pre>
 *
 * A removal turns the row into a tombstone, so deleting an entry on one
 * shard deletes it on every shard instead of the next server that writes the
 * file putting the old entry back.
 *
 * <h3>Bans</h3>
 * After a ban file has been applied from the network, every online player
 * whose profile or address now matches a ban is disconnected. They are
 * refused on reconnect by every shard, because the synced file is on disk
 * everywhere.
 */
public final class ShardUserLists {

    private ShardUserLists() { }

    private static final String OPS = "ops.json";
    private static final String WHITELIST = "whitelist.json";
    private static final String BANS = "banned-players.json";
    private static final String IP_BANS = "banned-ips.json";

    private static final String[] FILES = { OPS, WHITELIST, BANS, IP_BANS };

    /** How long a deletion is remembered. Has to be longer than the longest
     *  shard outage you would plausibly let drift out of sync, or an entry
     *  deleted while a shard was down comes back.
     */
    private static final int TOMBSTONE_TTL_DAYS = 30;
    /**
     * The L keeps the product in long arithmetic: 30 * 86,400,000 = 2,592,000,000 ms, which is
     * past the int maximum of 2,147,483,647.
     */
    private static final long TOMBSTONE_TTL_MILLIS = TOMBSTONE_TTL_DAYS * 86_400_000L;

    /** Tombstones are pruned once every this many ticks of this class, not on
     *  every one.
     */
    private static final int PRUNE_EVERY_CYCLES = 360;

    private static final String BACKUP_SUFFIX = ".bak-shardsync";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** False until the join handshake has seeded storage from disk. NOTHING is
     *  published or applied before this — until then "absent from storage"
     *  means "have not found out yet", not "deleted".
     */
    private static volatile boolean ready;

    /** Newest updated_at already read. */
    private static long watermark = -1L;

    /** What each file looked like when we last wrote it, so a local change can
     *  be sent as its own row instead of the whole list.
     */
    private static final Map<String, Map<String, JsonObject>> lastLocal = new java.util.HashMap<>();

    private static int pruneCounter;
    private static boolean schemaReady;

    private static String table() {
        return ShardConfig.table("userlist");
    }

    // =========================================================== model

    /** The field that identifies a row in each file. */
    private static String keyField(final String file) {
        // banned-ips.json is keyed on the address; the other three files are keyed on the player
        // UUID.
        return IP_BANS.equals(file) ? "ip" : "uuid";
    }

    // =========================================================== tick

    /** Joins the network until that succeeds, then publishes local changes,
     *  applies foreign ones and now and then prunes old tombstones.
     */
    public static void tick() {
        if (!ShardSync.active()) return;

        if (!ready) {
            join();
            return;
        }

        publish();
        apply();

        // Prunes run on every PRUNE_EVERY_CYCLES-th ready tick; join also prunes once before going
        // ready.
        if (++pruneCounter >= PRUNE_EVERY_CYCLES) {
            pruneCounter = 0;
            prune();
        }
    }

    // =========================================================== join

    /** Where the watermark is decided.
     *
     *  Storage is taken as the truth and the files in FMLPaths.GAMEDIR are
     *  reconciled to it, never the other way round: local entries the network
     *  has never seen are carried onto it, but anything the network holds,
     *  live or as a tombstone, wins over the disk.
     */
    private static void join() {
        Connection c = null;

        try {
            ensureSchema();
            c = ShardDatabase.borrow();

            // ---- storage -> network state ------------------------------
            // Entries and tombstones are read together so that an entry with
            // no live row but a tombstone is known to be DEAD, and is not
            // "discovered" back onto the network from disk below.
            Map<String, Map<String, JsonObject>> networkLive = new HashMap<>();
            Map<String, Set<String>> networkTomb = new HashMap<>();
            for (String f : FILES) {
                networkLive.put(f, new HashMap<>());
                networkTomb.put(f, new java.util.LinkedHashSet<>());
            }

            long high = 0L;
            try (Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("SELECT file, ukey, payload, deleted, updated_at FROM " + table())) {
                while (rs.next()) {
                    String file = rs.getString(1);
                    String ukey = rs.getString(2);
                    // The high mark covers every row, including tombstones and rows for files not
                    // in FILES, so apply never re-reads anything this scan already accounted for.
                    high = Math.max(high, rs.getLong(5));
                    Map<String, JsonObject> live = networkLive.get(file);
                    if (live == null) continue;
                    if (rs.getInt(4) != 0) {
                        networkTomb.get(file).add(ukey);
                    } else {
                        JsonObject obj = parseObject(rs.getString(3));
                        if (obj != null) live.put(ukey, obj);
                    }
                }
            }
            watermark = high;

            // ---- disk -> reconcile, then carry the new entries forward --
            long now = System.currentTimeMillis();
            String self = ShardConfig.get().serverId;
            List<Object[]> seed = new ArrayList<>();
            Set<String> changedFiles = new java.util.LinkedHashSet<>();

            Map<String, Map<String, JsonObject>> locals = new HashMap<>();
            for (String file : FILES) {
                Map<String, JsonObject> local = readFile(rootPath(file));
                if (local == null) {
                    // Unreadable, and so not safe to touch on either side; join waits and retries.
                    LoggingHandler.sulog.warn("[shard] Could not read {} at boot; its user-list sync waits for a readable file.", file);
                    return;
                }
                locals.put(file, local);
            }

            for (String file : FILES) {
                Map<String, JsonObject> local = locals.get(file);

                Map<String, JsonObject> netLive = networkLive.get(file);
                Set<String> netTomb = networkTomb.get(file);

                // Adopt the network's state. Everything it holds live is what
                // should be on this disk, whether or not the file said so.
                Map<String, JsonObject> adopted = new TreeMap<>(netLive);

                // Carry over anything we have and it does not. Only if it was
                // not already deleted on the network — otherwise it is a
                // deletion that happened while we were down, and honouring it
                // is the point.
                for (Map.Entry<String, JsonObject> e : local.entrySet()) {
                    String ukey = e.getKey();
                    // A tombstoned key counts as known, so a local copy of a deleted entry is
                    // dropped, not revived.
                    boolean knownToNetwork = netLive.containsKey(ukey) || netTomb.contains(ukey);
                    if (!knownToNetwork) {
                        adopted.put(ukey, e.getValue());
                        seed.add(new Object[] { file, ukey, e.getValue() });
                    }
                }

                // Files already matching the network are not rewritten or backed up and are not
                // reloaded.
                if (!adopted.equals(local)) {
                    writeFile(rootPath(file), adopted);
                    changedFiles.add(file);
                }
                // The next publish diffs against what was adopted, not the old disk, so entries
                // taken from the network are not echoed back and entries the network deleted are
                // not tombstoned again.
                lastLocal.put(file, adopted);
            }

            if (!seed.isEmpty()) {
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT IGNORE INTO " + table() + " (file, ukey, payload, deleted, updated_at, updated_by) VALUES (?,?,?,0,?,?)")) {
                    for (Object[] row : seed) {
                        ps.setString(1, (String) row[0]);
                        ps.setString(2, (String) row[1]);
                        ps.setString(3, GSON.toJson((JsonObject) row[2]));
                        ps.setLong(4, now);
                        ps.setString(5, self);
                        ps.addBatch();
                    }
                    int carried = 0;
                    for (int r : ps.executeBatch()) if (r > 0) carried++;
                    if (carried > 0) {
                        LoggingHandler.sulog.warn("[shard] Carried {} local user-list entr(y/ies) onto the network. "
                                + "Entries already there, and pardons, were left alone.", carried);
                    }
                }
            }

            // Drop expired tombstones before standing up as ready.
            prune();

            // Set only after the seed and prune succeed. Any throw above leaves it false, and the
            // next tick runs join again from a fresh scan.
            ready = true;

            LoggingHandler.sulog.info("[shard] User-list sync joined the network; adopted state for {} file(s).", changedFiles.size());

            reloadAndKick(changedFiles);
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not join the network's user lists; will retry: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    // =========================================================== publish

    /** Diffs each file against what we last saw and sends the delta.
     *
     *  A file that exists but cannot be read or parsed is skipped this pass
     *  rather than read as "delete every entry": publishing a blank whitelist
     *  because the JSON was caught mid-write would be unrecoverable, because
     *  the tombstones propagate.
     */
    private static void publish() {
        long now = System.currentTimeMillis();
        String self = ShardConfig.get().serverId;
        List<Object[]> rows = new ArrayList<>();
        Map<String, Map<String, JsonObject>> pending = new HashMap<>();

        for (String file : FILES) {
            Map<String, JsonObject> current = readFile(rootPath(file));
            if (current == null) continue;   // unreadable this pass; keep lastLocal, try next tick

            Map<String, JsonObject> prev = lastLocal.getOrDefault(file, Map.of());

            for (Map.Entry<String, JsonObject> e : current.entrySet()) {
                JsonObject was = prev.get(e.getKey());
                // Gson compares JsonObjects by content, so an edit to any field of an existing
                // entry, such as a new reason, is sent as well.
                if (was == null || !was.equals(e.getValue())) {
                    rows.add(new Object[] { file, e.getKey(), e.getValue(), 0 });
                }
            }
            for (String ukey : prev.keySet()) {
                if (!current.containsKey(ukey)) {
                    // A tombstone carries no payload; upsert stores NULL for it.
                    rows.add(new Object[] { file, ukey, null, 1 });
                }
            }
            pending.put(file, current);
        }

        // Even with nothing to send, the fresh reads become the baseline.
        if (rows.isEmpty()) {
            lastLocal.putAll(pending);
            return;
        }

        try {
            upsert(rows, now, self);
            // Only now is the shared state caught up to this file. If the
            // upsert failed we keep the OLD lastLocal, so the next tick
            // recomputes the same diff and tries again — no need to remember
            // what failed, and no edit is ever silently dropped.
            lastLocal.putAll(pending);
            LoggingHandler.sulog.info("[shard] Published {} user-list change(s).", rows.size());
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not publish {} user-list change(s); "
                    + "lastLocal left unchanged so the next pass retries the same diff: {}", rows.size(), t.toString());
        }
    }

    private static void upsert(final List<Object[]> rows, final long now, final String self) throws SQLException {
        Connection c = ShardDatabase.borrow();
        // The four assignments must stay in this order, with updated_at last: MySQL applies them
        // left to right, so once updated_at is raised the later IF tests would compare against the
        // new value and fail. The newer timestamp wins and a tie keeps the stored row; a stored
        // row at 1000 survives an incoming one at 900 or at 1000.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO " + table() + " (file, ukey, payload, deleted, updated_at, updated_by) VALUES (?,?,?,?,?,?) "
                        + "ON DUPLICATE KEY UPDATE "
                        + "  payload    = IF(VALUES(updated_at) > updated_at, VALUES(payload),    payload), "
                        + "  deleted    = IF(VALUES(updated_at) > updated_at, VALUES(deleted),    deleted), "
                        + "  updated_by = IF(VALUES(updated_at) > updated_at, VALUES(updated_by), updated_by), "
                        + "  updated_at = IF(VALUES(updated_at) > updated_at, VALUES(updated_at), updated_at)")) {
            for (Object[] row : rows) {
                JsonObject payload = (JsonObject) row[2];
                ps.setString(1, (String) row[0]);
                ps.setString(2, (String) row[1]);
                if (payload == null) ps.setNull(3, Types.LONGVARCHAR); else ps.setString(3, GSON.toJson(payload));
                ps.setInt(4, (Integer) row[3]);
                ps.setLong(5, now);
                ps.setString(6, self);
                ps.addBatch();
            }
            ps.executeBatch();
        } finally {
            ShardDatabase.release(c);
        }
        // The watermark is left to apply, which skips our own rows as it
        // polls past them.
    }

    // =========================================================== apply

    private static void apply() {
        List<Object[]> foreign = new ArrayList<>();
        long batchMax = watermark;
        String self = ShardConfig.get().serverId;

        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            int fetched = 0;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT file, ukey, payload, deleted, updated_at, updated_by FROM " + table() + " WHERE updated_at > ? ORDER BY updated_at ASC LIMIT 500")) {
                ps.setLong(1, watermark);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        fetched++;
                        long at = rs.getLong(5);
                        batchMax = Math.max(batchMax, at);
                        // Our own rows are skipped but still move batchMax, so they are not
                        // fetched again.
                        if (self.equals(rs.getString(6))) continue;   // our own write
                        foreign.add(new Object[] { rs.getString(1), rs.getString(2), rs.getString(3),
                                rs.getInt(4), at });
                    }
                }
            }
            // A full batch may have cut off rows sharing its newest timestamp; take all of those too.
            if (fetched == 500) {
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT file, ukey, payload, deleted, updated_at, updated_by FROM " + table() + " WHERE updated_at = ?")) {
                    ps.setLong(1, batchMax);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            if (self.equals(rs.getString(6))) continue;   // our own write
                            foreign.add(new Object[] { rs.getString(1), rs.getString(2), rs.getString(3),
                                    rs.getInt(4), rs.getLong(5) });
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] User-list poll failed: {}", t.toString());
            return;
        } finally {
            ShardDatabase.release(c);
        }

        if (foreign.isEmpty()) {
            watermark = batchMax;
            return;
        }

        Set<String> touched = new java.util.LinkedHashSet<>();
        for (Object[] row : foreign) touched.add((String) row[0]);

        // Load every file we are about to touch BEFORE changing any of them. If
        // one is unreadable we stop wholesale without moving the watermark, so
        // the whole batch is retried next tick.
        Map<String, Map<String, JsonObject>> maps = new HashMap<>();
        for (String file : touched) {
            Map<String, JsonObject> m = readFile(rootPath(file));
            if (m == null) {
                LoggingHandler.sulog.warn("[shard] Could not read {} to apply a synced change; retrying next tick.", file);
                return;
            }
            maps.put(file, m);
        }

        // Rows are applied in updated_at order, so when one key changed more than once in the
        // batch the newest change is the one that stays.
        for (Object[] row : foreign) {
            String file = (String) row[0];
            String ukey = (String) row[1];
            Map<String, JsonObject> m = maps.get(file);
            int deleted = (Integer) row[3];
            if (deleted != 0) {
                m.remove(ukey);
            } else {
                JsonObject obj = parseObject((String) row[2]);
                // A payload that does not parse leaves the current entry as it is.
                if (obj != null) m.put(ukey, obj);
            }
        }

        Set<String> changed = new java.util.LinkedHashSet<>();
        boolean writeFailed = false;
        for (String file : touched) {
            // The TreeMap sorts the file by key. The same sorted map becomes lastLocal, so the
            // next diff compares against exactly what was written.
            Map<String, JsonObject> m = new TreeMap<>(maps.get(file));
            try {
                writeFile(rootPath(file), m);
                // Seed lastLocal with what we actually wrote, so the publish
                // half does not read the change we just applied as something to
                // echo back to the network.
                lastLocal.put(file, m);
                changed.add(file);
            } catch (Throwable t) {
                LoggingHandler.sulog.error("[shard] Could not write synced user list {}: {}", file, t.toString());
                writeFailed = true;
            }
        }

        if (!writeFailed) watermark = batchMax;

        if (!changed.isEmpty()) {
            LoggingHandler.sulog.info("[shard] Applied user-list changes to {} file(s) from the network; reloading.", changed.size());
            reloadAndKick(changed);
        }
    }

    // =========================================================== reload and kick

    private static void reloadAndKick(final Set<String> changedFiles) {
        if (changedFiles.isEmpty()) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server the files stay written but nothing is reloaded.
        if (server == null) return;

        // The reloads and kicks run on the server thread, not the sync thread that wrote the
        // files.
        server.execute(() -> {
            PlayerList players = server.m_6846_();

            // Each list reloads in its own try, so one failure does not skip the others.
            if (changedFiles.contains(OPS)) {
                try {
                    players.m_11307_().m_11399_();
                } catch (Exception e) {
                    LoggingHandler.sulog.error("[shard] Synced ops.json was written but reloading the op list FAILED; "
                            + "operator status stays stale until a restart: {}", e.toString());
                }
            }

            if (changedFiles.contains(WHITELIST)) {
                try {
                    players.m_11305_().m_11399_();
                    server.m_129849_(server.m_129893_());
                } catch (Exception e) {
                    LoggingHandler.sulog.error("[shard] Synced whitelist.json was written but reloading the whitelist FAILED; "
                            + "whitelist enforcement stays stale until a restart: {}", e.toString());
                }
            }

            if (changedFiles.contains(BANS)) {
                try {
                    players.m_11295_().m_11399_();
                } catch (Exception e) {
                    LoggingHandler.sulog.error("[shard] Synced banned-players.json was written but reloading the player ban list FAILED; "
                            + "a player banned elsewhere can walk in here until a restart: {}", e.toString());
                }
            }

            if (changedFiles.contains(IP_BANS)) {
                try {
                    players.m_11299_().m_11399_();
                } catch (Exception e) {
                    LoggingHandler.sulog.error("[shard] Synced banned-ips.json was written but reloading the IP ban list FAILED; "
                            + "an IP banned elsewhere can connect here until a restart: {}", e.toString());
                }
            }

            // The kick runs after both ban lists have reloaded, so it checks against the new
            // entries.
            if (changedFiles.contains(BANS) || changedFiles.contains(IP_BANS)) {
                kickNewlyBanned(players);
            }
        });
    }

    /** Disconnect anybody online who is now banned.
     *
     *  Runs only after a ban file was actually written, not on every tick.
     */
    private static void kickNewlyBanned(final PlayerList players) {
        UserBanList bans = players.m_11295_();
        IpBanList ipBans = players.m_11299_();

        // The loop runs over a copy, so disconnecting players cannot change the list
        // mid-iteration.
        for (ServerPlayer player : new java.util.ArrayList<>(players.m_11314_())) {
            try {
                UserBanListEntry uuidBan = bans.m_11406_(player.m_36316_())
                        ? bans.m_11388_(player.m_36316_()) : null;

                if (uuidBan != null) {
                    NetKick.disconnect(player.f_8906_, banMessage("multiplayer.disconnect.banned.reason",
                            "multiplayer.disconnect.banned.expiration", uuidBan));
                    // A player matching both bans is disconnected once, with the profile-ban
                    // message.
                    continue;
                }

                IpBanListEntry ipBan = ipBans.m_11041_(player.f_8906_.m_264262_())
                        ? ipBans.m_11043_(player.f_8906_.m_264262_()) : null;

                if (ipBan != null) {
                    NetKick.disconnect(player.f_8906_, banMessage("multiplayer.disconnect.banned_ip.reason",
                            "multiplayer.disconnect.banned_ip.expiration", ipBan));
                }
            } catch (Exception e) {
                // One player's kick failing must not stop the next one, and
                // staying silent here would hide a player online past a live
                // ban. Loud is right.
                LoggingHandler.sulog.error("[shard] Failed to kick {} after a synced ban; they stay online despite the ban until they relog: {}",
                        player.m_36316_().getName(), e.toString());
            }
        }
    }

    private static Component banMessage(final String reasonKey, final String expiryKey, final BanListEntry<?> entry) {
        MutableComponent message = Component.m_237110_(reasonKey, entry.m_10962_());
        // The expiry line is added only when the entry has one.
        if (entry.m_10961_() != null) {
            message.m_7220_(Component.m_237110_(expiryKey, BanListEntry.f_10943_.format(entry.m_10961_())));
        }
        return message;
    }

    // =========================================================== prune

    /** Drops tombstones older than {@link #TOMBSTONE_TTL_DAYS}.
     *
     *  Keyed on updated_at: a tombstone row is written when the entry is
     *  removed, so its updated_at is the time of the removal.
     */
    private static void prune() {
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM " + table() + " WHERE deleted = 1 AND updated_at < ?")) {
                // The cutoff is now − 2,592,000,000 ms. Only tombstones are deleted; live rows are
                // never pruned.
                ps.setLong(1, System.currentTimeMillis() - TOMBSTONE_TTL_MILLIS);
                int dropped = ps.executeUpdate();
                if (dropped > 0) {
                    LoggingHandler.sulog.info("[shard] Pruned {} expired user-list tombstone(s).", dropped);
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] User-list tombstone prune failed: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    // =========================================================== file IO

    private static Path rootPath(final String file) {
        return FMLPaths.GAMEDIR.get().resolve(file);
    }

    /** Reads a user-list file keyed on its identity field. Returns null if the
     *  file exists but can not be read or parsed — callers treat null as
     *  "leave this alone".
     */
    private static Map<String, JsonObject> readFile(final Path path) {
        // A missing file is read as empty, not as unreadable. If a file that was synced
        // disappears, every key it had becomes a tombstone on the next publish.
        if (!Files.exists(path)) return new HashMap<>();  // genuinely empty, not unreadable

        try {
            byte[] bytes = Files.readAllBytes(path);
            JsonElement root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
            // Anything but a top-level array counts as unreadable, never as empty.
            if (!root.isJsonArray()) return null;

            String field = keyField(path.getFileName().toString());
            Map<String, JsonObject> out = new HashMap<>();
            for (JsonElement el : root.getAsJsonArray()) {
                if (!el.isJsonObject()) continue;
                JsonObject obj = el.getAsJsonObject();
                // Entries without a usable key field are left out and never synced.
                if (!obj.has(field) || obj.get(field).isJsonNull()) continue;
                // If two entries share a key, the later one in the file is kept.
                out.put(obj.get(field).getAsString(), obj);
            }
            return out;
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not read user-list file {}: {}", path.getFileName(), t.toString());
            return null;
        }
    }

    private static void writeFile(final Path path, final Map<String, JsonObject> entries) throws IOException {
        JsonArray array = new JsonArray();
        // Callers pass a TreeMap, so the file comes out sorted by key.
        for (JsonObject obj : entries.values()) array.add(obj);

        // A known-good file is never overwritten without one rewindable copy.
        if (Files.exists(path)) {
            // Only the most recent backup is kept; each write replaces the previous copy.
            Files.copy(path, path.resolveSibling(path.getFileName() + BACKUP_SUFFIX), StandardCopyOption.REPLACE_EXISTING);
        }

        // Written in place, not atomically; a reader that catches it mid-write
        // gets torn JSON, which readFile reports as unreadable.
        Files.write(path, GSON.toJson(array).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject parseObject(final String json) {
        // Null, unparseable and non-object payloads all give null, which callers skip.
        if (json == null) return null;
        try {
            JsonElement el = JsonParser.parseString(json);
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    // =========================================================== schema

    private static void ensureSchema() throws SQLException {
        // Once the CREATE has succeeded it is not run again in this process. A failure leaves the
        // flag false, so the next join tries it again.
        if (schemaReady) return;

        ShardDatabase.ensureSchema();
        Connection c = ShardDatabase.borrow();
        try (Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + table() + " ("
                    + "  file VARCHAR(32) NOT NULL,"
                    + "  ukey VARCHAR(64) NOT NULL,"
                    + "  payload MEDIUMTEXT NULL,"
                    // Tombstones rather than deletions: a row that does not
                    // exist cannot be told apart from one we simply have not
                    // heard about yet.
                    + "  deleted TINYINT NOT NULL DEFAULT 0,"
                    // Epoch millis from the writing server's clock.
                    + "  updated_at BIGINT NOT NULL,"
                    + "  updated_by VARCHAR(64) NOT NULL,"
                    + "  PRIMARY KEY (file, ukey),"
                    + "  INDEX idx_userlist_updated (updated_at)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            schemaReady = true;
        } finally {
            ShardDatabase.release(c);
        }
    }
}
