package net.bravotec.shuruisutilities.shard;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.dev.sdu.compat.DmzCompat;
import net.bravotec.dev.sdu.compat.SduSidecarReload;
import net.bravotec.dev.sdu.lang.GeneratedLangRebuild;
import net.bravotec.dev.sdu.passive.SduClassPassives;
import net.bravotec.dev.sdu.wish.WishFileManager;
import net.bravotec.shuruisutilities.commands.item.CommandKit;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Keeps the shared configuration and data files in one database table.
 *
 * <ul>
 *   <li>Local files whose content changed are published to the table.
 *   <li>On the first pass, only files not yet on the network are seeded.
 *   <li>Rows written by other servers are written to disk; mergeable files are
 *       merged with the local copy, and a merged result that differs from what
 *       arrived is published back.
 *   <li>After writing, the affected systems are reloaded on the server thread.
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class ShardConfigSync {

    private ShardConfigSync() {}

    private static int timer = 0;

    /** Ticks between passes (ten seconds). */
    private static final int INTERVAL_TICKS = 20 * 10;

    /** Suffix of the local copies kept before a replicated file overwrites one. */
    private static final String BACKUP_SUFFIX = ".bak-shardsync";

    private static String table() { return ShardConfig.table("config"); }

    private static boolean ready = false;

    /**
     * Key to the last hash seen on disk or written from the network.
     */
    private static final Map<String, String> LOCAL = new HashMap<>();
    /**
     * Key to {size, mtime} at the last read.
     */
    private static final Map<String, long[]> STAT = new HashMap<>();
    private static final Map<String, byte[]> BASE = new HashMap<>();
    private static long lastSeen = 0L;
    /**
     * volatile because isApplying() can be read from threads other than the one running cycle.
     */
    private static volatile boolean applying = false;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !ShardSync.active()) return;
        // 200 server ticks pass between passes. The counter resets only when a pass is submitted.
        if (++timer < INTERVAL_TICKS) return;
        timer = 0;
        // Database I/O must not run on the server thread.
        ShardExecutor.submit(ShardConfigSync::cycle);
    }

    /** Runs one pass over every replicated type. Called off-thread. */
    private static void cycle() {
        try {
            ensureSchema();
            publishLocalEdits();
            applyRemoteEdits();
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Config sync pass failed: {}", t.toString());
        }
        // Each type synchronises independently, so a fault in one cannot stop
        // another updating.
        try { ShardUserLists.tick(); }
        catch (Throwable t) { LoggingHandler.sulog.warn("[shard] User-list sync pass failed: {}", t.toString()); }
        try { ShardRegions.tick(); }
        catch (Throwable t) { LoggingHandler.sulog.warn("[shard] Region sync pass failed: {}", t.toString()); }
        try { ShardNpcRegions.tick(); }
        catch (Throwable t) { LoggingHandler.sulog.warn("[shard] NPC region sync pass failed: {}", t.toString()); }
    }

    // ── Schema ──────────────────────────────────────────────────────────

    private static void ensureSchema() throws Exception {
        if (ready) return;
        ShardDatabase.ensureSchema();
        Connection c = ShardDatabase.borrow();
        try (Statement s = c.createStatement()) {
            // `content` is the file's bytes, stored as they are.
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + table() + " ("
                    + "  path VARCHAR(320) NOT NULL PRIMARY KEY,"
                    + "  hash CHAR(40) NOT NULL,"
                    + "  content LONGBLOB NOT NULL,"
                    + "  updated_by VARCHAR(64) NOT NULL,"
                    + "  updated_at BIGINT NOT NULL,"
                    + "  INDEX idx_updated_at (updated_at)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // Set only after the CREATE succeeds, so a failed attempt is retried on the next pass.
            ready = true;
        } finally {
            ShardDatabase.release(c);
        }
    }

    // ── Publish ─────────────────────────────────────────────────────────

    private static void publishLocalEdits() throws Exception {
        List<ShardConfigFiles.Entry> files = ShardConfigFiles.scan();
        // Seeding holds on the first pass, and on every pass until some file has been hashed. A
        // seeding pass offers every file but publishes only keys without a row.
        boolean seeding = LOCAL.isEmpty();
        List<Object[]> candidates = new ArrayList<>();

        for (ShardConfigFiles.Entry entry : files) {
            long size;
            long mtime;
            try {
                size = Files.size(entry.path());
                mtime = Files.getLastModifiedTime(entry.path()).toMillis();
            } catch (Exception e) {
                continue;
            }

            // Re-read and re-hash only the files whose size or modification
            // time changed since the last pass.
            long[] lastStat = STAT.get(entry.key());
            // A file is skipped only when both size and mtime match the last read and its hash is
            // known. On a seeding pass every file is read.
            if (!seeding && lastStat != null && lastStat[0] == size && lastStat[1] == mtime
                    && LOCAL.containsKey(entry.key())) {
                continue;
            }

            byte[] content;
            try {
                content = Files.readAllBytes(entry.path());
            } catch (Exception e) {
                continue;
            }
            STAT.put(entry.key(), new long[]{size, mtime});
            String hash = ShardConfigFiles.hash(content);
            // The previous hash, or null on first sight, which always counts as changed.
            String known = LOCAL.put(entry.key(), hash);

            // Remember a mergeable file's content on first sight of it in this
            // process, as the ancestor for ConfigMerge.merge.
            if (ConfigMerge.isMergeFile(entry.key())) {
                // putIfAbsent keeps the first content seen. Later local reads never replace the
                // ancestor; only applied remote writes do, after the apply loop.
                BASE.putIfAbsent(entry.key(), content);
            }

            if (seeding || !hash.equals(known)) {
                candidates.add(new Object[]{entry.key(), hash, content});
            }
        }
        if (seeding) {
            // Do not overwrite rows already on the network.
            Set<String> existing = existingKeys();
            // A key that already has a row is left alone here. Another server's content for it can
            // still reach disk in applyRemoteEdits.
            candidates.removeIf(row -> existing.contains((String) row[0]));
            LoggingHandler.sulog.info("[shard] Config sync watching {} file(s); seeding {} not yet on the network.",
                    files.size(), candidates.size());
            if (candidates.isEmpty()) return;
            upsertRows(candidates);
            LoggingHandler.sulog.info("[shard] Seeded {} config file(s) absent from the network.", candidates.size());
            return;
        }
        if (candidates.isEmpty()) return;
        upsertRows(candidates);
        LoggingHandler.sulog.info("[shard] Published {} config change(s).", candidates.size());
    }

    /** Keys with a row, so the seeding pass never overwrites someone's work. */
    private static Set<String> existingKeys() throws Exception {
        Set<String> keys = new HashSet<>();
        Connection c = ShardDatabase.borrow();
        try (PreparedStatement ps = c.prepareStatement("SELECT path FROM " + table());
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) keys.add(rs.getString(1));
        } finally {
            ShardDatabase.release(c);
        }
        return keys;
    }

    private static void upsertRows(List<Object[]> rows) throws Exception {
        if (rows.isEmpty()) return;
        Connection c = ShardDatabase.borrow();
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO " + table() + " (path, hash, content, updated_by, updated_at)"
                        + " VALUES (?,?,?,?,?)"
                        + " ON DUPLICATE KEY UPDATE hash = VALUES(hash), content = VALUES(content),"
                        + " updated_by = VALUES(updated_by), updated_at = VALUES(updated_at)")) {
            // One timestamp covers the whole batch. updated_by is this server, so the apply query
            // skips its own rows, re-published merges included.
            long now = System.currentTimeMillis();
            String self = ShardConfig.get().serverId;
            for (Object[] row : rows) {
                ps.setString(1, (String) row[0]);
                ps.setString(2, (String) row[1]);
                ps.setBytes(3, (byte[]) row[2]);
                ps.setString(4, self);
                ps.setLong(5, now);
                ps.addBatch();
            }
            ps.executeBatch();
        } finally {
            ShardDatabase.release(c);
        }
    }

    // ── Apply ───────────────────────────────────────────────────────────

    private static void applyRemoteEdits() throws Exception {
        List<Object[]> incoming = new ArrayList<>();
        Connection c = ShardDatabase.borrow();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT path, hash, content, updated_by, updated_at FROM " + table()
                        + " WHERE updated_at > ? AND updated_by <> ?")) {
            // Rows must be strictly newer than lastSeen and written by another server. lastSeen
            // starts at 0, so the first pass reads every row other servers have written.
            ps.setLong(1, lastSeen);
            ps.setString(2, ShardConfig.get().serverId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    incoming.add(new Object[]{
                            rs.getString(1), rs.getString(2), rs.getBytes(3),
                            rs.getString(4), rs.getLong(5)
                    });
                }
            }
        } finally {
            ShardDatabase.release(c);
        }
        if (incoming.isEmpty()) return;

        int written = 0;
        boolean touchedConfig = false;
        boolean touchedWishes = false;
        boolean touchedKits = false;
        // New merge ancestors, applied once after the loop.
        Map<String, byte[]> baseUpdates = new HashMap<>();
        // Merged files to re-publish after the loop.
        List<Object[]> republish = new ArrayList<>();
        // Newest row time seen, and oldest row time that could not be written.
        long newest = lastSeen;
        long oldestFailed = Long.MAX_VALUE;
        // Marks the writes below as remote, so they are not read back as local edits.
        applying = true;
        try {
            for (Object[] row : incoming) {
                String key = (String) row[0];
                String hash = (String) row[1];
                byte[] content = (byte[]) row[2];
                long at = (Long) row[4];
                newest = Math.max(newest, at);
                // Already equal here.
                if (hash.equals(LOCAL.get(key))) continue;

                // Unknown prefixes, "..", denied names and world keys with no running world all
                // come back null.
                Path target = ShardConfigFiles.resolve(key);
                if (target == null) {
                    LoggingHandler.sulog.warn(
                            "[shard] Ignoring config row for a path this server does not accept: {}", key);
                    // Only a world key seen while no server runs can resolve later; other keys are refused for good.
                    if (key.startsWith("world/") && ServerLifecycleHooks.getCurrentServer() == null)
                        oldestFailed = Math.min(oldestFailed, at);
                    continue;
                }
                try {
                    Files.createDirectories(target.getParent());
                    byte[] toWrite = content;
                    String writtenHash = hash;
                    if (ConfigMerge.isMergeFile(key)) {
                        // Merge against the shared ancestor when one is held. The
                        // file is re-read here rather than taken from LOCAL, so a
                        // local write not yet scanned is not lost.
                        byte[] localBytes = Files.exists(target)
                                ? Files.readAllBytes(target) : null;
                        byte[] base = BASE.get(key);
                        // When merge returns null, the incoming bytes are written unchanged and
                        // nothing is re-published.
                        byte[] merged = ConfigMerge.merge(base, localBytes, content);
                        if (merged != null) {
                            toWrite = merged;
                            writtenHash = ShardConfigFiles.hash(merged);
                            // Only when the result actually differs from what
                            // arrived, so two servers do not ping-pong a file.
                            if (!writtenHash.equals(hash)) {
                                republish.add(new Object[]{key, writtenHash, merged});
                            }
                        }
                        // The ancestor becomes exactly what is written, whether merged or not.
                        baseUpdates.put(key, toWrite);
                    }
                    if (Files.exists(target)) {
                        // Only the latest prior copy is kept, for example
                        // warps.json.bak-shardsync.
                        Files.copy(target, target.resolveSibling(target.getFileName() + BACKUP_SUFFIX),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                    Files.write(target, toWrite);
                    // The written hash is recorded here. The next scan re-reads the file because
                    // its mtime changed, finds the same hash and does not publish it back.
                    LOCAL.put(key, writtenHash);

                    if (key.startsWith("config/")) touchedConfig = true;
                    if (key.startsWith("world/dragonminez/wishes/")) touchedWishes = true;
                    if (key.startsWith("sudata/json/Kit/")) touchedKits = true;
                    written++;
                } catch (Exception e) {
                    LoggingHandler.sulog.warn("[shard] Could not write synced config {}: {}", key, e.toString());
                    oldestFailed = Math.min(oldestFailed, at);
                }
            }
        } finally {
            // Cleared in finally, so a failed write cannot leave isApplying() stuck at true.
            applying = false;
        }
        // Stay below any row that could not be written, so it is fetched again next pass.
        lastSeen = Math.min(newest, oldestFailed - 1);
        if (!baseUpdates.isEmpty()) BASE.putAll(baseUpdates);

        // Carry the merged results onward.
        if (!republish.isEmpty()) {
            upsertRows(republish);
            LoggingHandler.sulog.info(
                    "[shard] Re-published {} merged config file(s) so the combined result reaches the network.",
                    republish.size());
        }

        if (written > 0) {
            LoggingHandler.sulog.info("[shard] Applied {} config change(s) from the network; reloading.", written);
            // Every config/ key sets touchedConfig, which reload receives as touchedSdu. The DMZ
            // reload and resync, passives and language rebuild run after any write.
            reload(touchedConfig, touchedWishes);
            // Reload kits from disk on the server thread so a remotely edited
            // kit takes effect without a restart.
            if (touchedKits) {
                MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
                if (srv != null) {
                    // Queued as its own server-thread task, separate from the reload task.
                    srv.execute(CommandKit::reloadFromDisk);
                }
            }
        }
    }

    /** Makes the written files active. */
    private static void reload(boolean touchedSdu, boolean touchedWishes) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // Pinned to the server thread: reload and resync rebuild live
        // Minecraft state and must not run on the sync thread.
        server.execute(() -> {
            try {
                DmzCompat.reloadConfigs();
                DmzCompat.resyncConfigsToAll(server);
                if (touchedSdu) SduSidecarReload.reloadAll(server);
                SduClassPassives.refresh();
                GeneratedLangRebuild.fromConfigs(server);
                if (touchedWishes) WishFileManager.reloadFromDisk(server);
            } catch (Throwable t) {
                // The file is on disk; only the in-memory copy is stale.
                LoggingHandler.sulog.warn(
                        "[shard] Synced config was written but the reload failed, so it will apply on the next restart: {}",
                        t.toString());
            }
        });
    }

    /** Whether files from the network are being written right now. */
    public static boolean isApplying() { return applying; }
}
