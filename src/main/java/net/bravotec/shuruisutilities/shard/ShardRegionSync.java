package net.bravotec.shuruisutilities.shard;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Shared sync engine that keeps a named set of JSON entries in one database table across servers.
 *
 *   - Deletes are tombstones: a local deletion is published as a row marked deleted, and a tombstoned name is never
 *     re-adopted from a local snapshot.
 *
 *   - Local changes are found by diffing a snapshot taken on the server thread against what was last published;
 *     remote changes are polled by {@code updated_at} and applied on the server thread.
 *
 *   - Conflicts are last-writer-wins on {@code updated_at}.
 */
public abstract class ShardRegionSync {

    // Tombstones older than this are pruned from the table.
    private static final long TOMBSTONE_TTL_MILLIS = 30L * 24 * 3600_000L;

    /**
     * Stays false until the join's finish step runs on the sync executor. Until then runCycle only
     * retries the boot, and publishLocalChanges returns without doing anything.
     */
    private volatile boolean ready;
    /**
     * Set on the server thread while remote or adopted entries are being applied.
     * publishLocalChanges returns early while it is set, so writes made during those applies are
     * not published back. A later publish still diffs a fresh snapshot against lastPublished.
     */
    private volatile boolean applying;
    /**
     * Highest updated_at already read; -1 until set. The join sets it to the highest value it
     * read, which is 0 for an empty table.
     */
    private volatile long watermark = -1;
    /** What the network holds for each key as of the last publish or apply, so a publish sends only the difference. */
    private final Map<String, String> lastPublished = new HashMap<>();
    /**
     * Null until the server thread has taken the boot snapshot. It is volatile because the server
     * thread writes it and the cycle thread reads it. It is kept after a failed join, so retries
     * reuse the same snapshot.
     */
    private volatile Map<String, String> pendingSnapshot;
    /** Set once the tables exist, so later calls skip the DDL. */
    private volatile boolean schemaReady;

    /**
     * Used only in log messages.
     */
    protected abstract String label();

    /**
     * Substituted directly into SQL text, in the data and migration table methods alike.
     */
    protected abstract String dataTable();

    protected abstract String migrationTable();

    /** Every live local entry, name to json. Server thread. */
    protected abstract Map<String, String> snapshotLocal();

    /** Put one entry from another server in place. Server thread. */
    protected abstract void applyLive(String key, String json);

    /** Delete one by name, whether or not anything is held locally. Server thread. */
    protected abstract void applyDelete(String key);

    public final boolean syncEnabled() {
        return ShardSync.active();
    }

    /** Joins the network first, then polls for remote changes on each later call. */
    public final void runCycle() {
        if (!syncEnabled()) return;
        if (!ready) { attemptBoot(); return; }
        applyRemote();
    }

    /**
     * Boot takes two cycles. The first schedules the snapshot on the server thread and returns. A
     * later cycle joins once pendingSnapshot is set.
     */
    private void attemptBoot() {
        Map<String, String> snapshot = pendingSnapshot;
        if (snapshot == null) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return; // no server yet, try again next cycle
            server.execute(() -> {
                try { pendingSnapshot = snapshotLocal(); }
                catch (Throwable t) {
                    LoggingHandler.sulog.warn("[shard] Could not snapshot local {}s for boot: {}", label(), t.toString());
                    // On failure the join proceeds with nothing local: network entries are still
                    // adopted, nothing is seeded and nothing is deleted locally.
                    pendingSnapshot = new LinkedHashMap<>();
                }
            });
            return;
        }
        join(snapshot);
    }

    private void join(Map<String, String> localSnapshot) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            Map<String, String> networkLive = new LinkedHashMap<>();
            Set<String> networkTomb = new LinkedHashSet<>();
            // The highest updated_at across all rows, tombstones included, becomes the watermark.
            // The first poll after joining therefore skips everything read here.
            long high = 0L;
            try (Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("SELECT name, data, deleted, updated_at FROM " + dataTable())) {
                while (rs.next()) {
                    high = Math.max(high, rs.getLong(4));
                    String key = rs.getString(1);
                    if (rs.getInt(3) != 0) { networkTomb.add(key); continue; }
                    String data = rs.getString(2);
                    if (data != null) networkLive.put(key, data);
                }
            }

            // Start from the network's live entries; tombstoned names stay out.
            Map<String, String> adopted = new LinkedHashMap<>(networkLive);

            // Local entries the network has never seen, live or deleted, are carried onto the network; the ledger records this once per server.
            List<String[]> seed = new ArrayList<>();
            for (Map.Entry<String, String> e : localSnapshot.entrySet()) {
                String key = e.getKey();
                // A local name tombstoned on the network counts as known. It is deleted locally
                // rather than seeded again.
                boolean knownToNetwork = networkLive.containsKey(key) || networkTomb.contains(key);
                if (!knownToNetwork) {
                    adopted.put(key, e.getValue());
                    seed.add(new String[]{key, e.getValue()});
                }
            }
            if (!seed.isEmpty()) seedLocal(c, seed);

            scheduleAdopt(localSnapshot, adopted, high);
            // Runs only after a join, never on a poll.
            prune();
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not join the network's {}s; will retry: {}", label(), t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    /** Each server's carry is recorded in the ledger at most once; entries the network has never seen are written on every join. The ledger insert and the data are one transaction, so a crash between them keeps neither. */
    private void seedLocal(Connection c, List<String[]> seed) throws SQLException {
        // The ledger row and the data rows commit together or not at all.
        c.setAutoCommit(false);
        try {
            long now = System.currentTimeMillis();
            String self = ShardConfig.get().serverId;
            boolean first;
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT IGNORE INTO " + migrationTable() + " (server_id, done_at) VALUES (?, ?)")) {
                ps.setString(1, self);
                ps.setLong(2, now);
                // INSERT IGNORE affects no row when this server_id is already recorded, meaning
                // this server has seeded before.
                first = ps.executeUpdate() > 0;
            }
            if (!first) c.rollback();

            int imported = 0;
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT IGNORE INTO " + dataTable() + " (name, data, updated_at, updated_by, deleted) VALUES (?, ?, ?, ?, 0)")) {
                for (String[] row : seed) {
                    ps.setString(1, row[0]);
                    ps.setString(2, row[1]);
                    ps.setLong(3, now);
                    ps.setString(4, self);
                    ps.addBatch();
                }
                for (int r : ps.executeBatch()) if (r > 0) imported++;
            }
            c.commit();
            if (first && imported > 0) {
                LoggingHandler.sulog.warn("[shard] Carried {} local {}(s) onto the network, once. Regions already there, and deletes, were left alone. This will not run again on this server.",
                        imported, label());
            }
        } catch (SQLException | RuntimeException e) {
            // The failure reaches join, which logs it. ready stays false, so the next cycle
            // retries.
            try { c.rollback(); } catch (SQLException ignored) {}
            throw e;
        } finally {
            // The connection is handed back in auto-commit mode on every path, including the early
            // return.
            try { c.setAutoCommit(true); } catch (SQLException ignored) {}
        }
    }

    /**
     * Example: local {a:1, b:2, c:3}, network live {a:1, b:9}, tombstoned {c}. The result is to
     * put b:9 and delete c. Deletes only reach names that are tombstoned on the network.
     */
    private void scheduleAdopt(Map<String, String> localSnapshot, Map<String, String> adopted, long high) {
        List<String[]> toPut = new ArrayList<>();
        for (Map.Entry<String, String> e : adopted.entrySet()) {
            String was = localSnapshot.get(e.getKey());
            if (was == null || !was.equals(e.getValue())) toPut.add(new String[]{e.getKey(), e.getValue()});
        }
        List<String> toDelete = new ArrayList<>();
        for (String key : localSnapshot.keySet()) {
            if (!adopted.containsKey(key)) toDelete.add(key);
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // lastPublished is touched only on the sync executor, where publish also runs. ready is
        // set last, so a publish that sees it also sees the new lastPublished and watermark.
        Runnable finish = () -> ShardExecutor.submit(() -> {
            lastPublished.clear();
            lastPublished.putAll(adopted);
            watermark = high;
            ready = true;
            LoggingHandler.sulog.info("[shard] {} sync joined the network; holding {} region(s).",
                    capital(label()), adopted.size());
        });

        if (server == null || (toPut.isEmpty() && toDelete.isEmpty())) {
            finish.run();
            return;
        }
        server.execute(() -> {
            applying = true;
            try {
                for (String[] row : toPut) safeApplyLive(row[0], row[1]);
                for (String key : toDelete) safeApplyDelete(key);
            } finally {
                applying = false;
            }
            // Runs after the applies, so ready only becomes true once local state has been brought
            // to the adopted set.
            finish.run();
        });
    }

    /** Snapshots local entries on the calling thread and publishes the difference on the sync executor. Does nothing before joining or while remote changes are being applied. */
    public final void publishLocalChanges() {
        if (!syncEnabled() || !ready || applying) return;
        Map<String, String> snapshot;
        // Must run on the server thread, per the snapshotLocal contract.
        try { snapshot = snapshotLocal(); }
        catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not snapshot {}s to publish: {}", label(), t.toString());
            return;
        }
        ShardExecutor.submit(() -> publish(snapshot));
    }

    /**
     * Runs on the sync executor. Example: lastPublished {a:1, b:2}, snapshot {b:3, c:4} gives rows
     * b:3, c:4 and a tombstone for a.
     */
    private void publish(Map<String, String> snapshot) {
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<String, String> e : snapshot.entrySet()) {
            String was = lastPublished.get(e.getKey());
            if (was != null && was.equals(e.getValue())) continue;
            rows.add(new Object[]{e.getKey(), e.getValue(), 0});
        }
        for (String key : lastPublished.keySet()) {
            if (!snapshot.containsKey(key)) rows.add(new Object[]{key, null, 1});
        }
        if (rows.isEmpty()) return;

        long now = System.currentTimeMillis();
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            upsert(c, rows, now, ShardConfig.get().serverId);
            lastPublished.clear();
            lastPublished.putAll(snapshot);
            LoggingHandler.sulog.info("[shard] Published {} {} change(s).", rows.size(), label());
        } catch (Throwable t) {
            // lastPublished only moves on success, so the next publish sends these again.
            LoggingHandler.sulog.error("[shard] Could not publish {} {} change(s); the next change retries: {}",
                    rows.size(), label(), t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    /** Last writer wins: an existing row is only overwritten by a strictly newer updated_at. */
    private void upsert(Connection c, List<Object[]> rows, long now, String self) throws SQLException {
        // Assignments are evaluated left to right and later ones see earlier results. updated_at
        // must therefore stay last, or the other comparisons would test against the new value. On
        // a tie the existing row is kept.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO " + dataTable() + " (name, data, deleted, updated_at, updated_by) VALUES (?,?,?,?,?) "
                        + "ON DUPLICATE KEY UPDATE "
                        + "  data       = IF(VALUES(updated_at) > updated_at, VALUES(data),       data), "
                        + "  deleted    = IF(VALUES(updated_at) > updated_at, VALUES(deleted),    deleted), "
                        + "  updated_by = IF(VALUES(updated_at) > updated_at, VALUES(updated_by), updated_by), "
                        + "  updated_at = IF(VALUES(updated_at) > updated_at, VALUES(updated_at), updated_at)")) {
            for (Object[] row : rows) {
                String data = (String) row[1];
                ps.setString(1, (String) row[0]);
                // Tombstones carry null data, which the nullable data column allows.
                if (data == null) ps.setNull(2, java.sql.Types.LONGVARCHAR);
                else ps.setString(2, data);
                ps.setInt(3, (Integer) row[2]);
                // Every row in one batch shares a single timestamp.
                ps.setLong(4, now);
                ps.setString(5, self);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private void applyRemote() {
        List<String[]> applied = new ArrayList<>();
        long high = watermark;
        String self = ShardConfig.get().serverId;
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            if (watermark < 0) { primeWatermark(c); return; }
            // Bounded batch, oldest first, so a large backlog is applied over several polls. When the batch is
            // full, every row sharing its last updated_at is read, so none is skipped by the strict comparison.
            int count = 0;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT name, data, deleted, updated_at, updated_by FROM " + dataTable()
                            + " WHERE updated_at > ? ORDER BY updated_at ASC LIMIT 500")) {
                ps.setLong(1, watermark);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        count++;
                        // The watermark also advances over this server's own rows.
                        high = Math.max(high, rs.getLong(4));
                        if (self.equals(rs.getString(5))) continue; // ours already, just moved the watermark past it
                        String key = rs.getString(1);
                        applied.add(new String[]{key, rs.getInt(3) == 1 ? null : rs.getString(2), Long.toString(rs.getLong(4))});
                    }
                }
            }
            if (count == 500) {
                String top = Long.toString(high);
                applied.removeIf(r -> r[2].equals(top));
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT name, data, deleted, updated_by FROM " + dataTable() + " WHERE updated_at = ?")) {
                    ps.setLong(1, high);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            if (self.equals(rs.getString(4))) continue;
                            applied.add(new String[]{rs.getString(1), rs.getInt(3) == 1 ? null : rs.getString(2), top});
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] {} poll failed: {}", capital(label()), t.toString());
            return;
        } finally {
            ShardDatabase.release(c);
        }
        // Advanced before the rows are applied. A row whose apply throws is logged by
        // safeApplyLive or safeApplyDelete and is not fetched again.
        watermark = high;
        if (applied.isEmpty()) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        server.execute(() -> {
            applying = true;
            try {
                for (String[] row : applied) {
                    if (row[1] == null) safeApplyDelete(row[0]);
                    else safeApplyLive(row[0], row[1]);
                }
            } finally {
                applying = false;
            }
            // Record what the network holds for these so the next publish doesn't send them back; done on the sync executor, where publish runs.
            ShardExecutor.submit(() -> {
                for (String[] row : applied) {
                    if (row[1] == null) lastPublished.remove(row[0]);
                    else lastPublished.put(row[0], row[1]);
                }
            });
            LoggingHandler.sulog.info("[shard] Applied {} {} change(s) from the network.", applied.size(), label());
        });
    }

    /**
     * One failing entry is logged and the remaining entries in the batch still apply.
     */
    private void safeApplyLive(String key, String json) {
        try { applyLive(key, json); }
        catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not apply synced {} {}: {}", label(), key, t.toString());
        }
    }

    private void safeApplyDelete(String key) {
        try { applyDelete(key); }
        catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not delete synced {} {}: {}", label(), key, t.toString());
        }
    }

    /**
     * COALESCE yields 0 on an empty table.
     */
    private void primeWatermark(Connection c) throws SQLException {
        try (Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT COALESCE(MAX(updated_at), 0) FROM " + dataTable())) {
            watermark = rs.next() ? rs.getLong(1) : 0L;
        }
    }

    /**
     * TTL is 30 × 24 × 3,600,000 = 2,592,000,000 ms. Only rows that are both deleted and older
     * than that are removed.
     */
    private void prune() {
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM " + dataTable() + " WHERE deleted = 1 AND updated_at < ?")) {
                ps.setLong(1, System.currentTimeMillis() - TOMBSTONE_TTL_MILLIS);
                int dropped = ps.executeUpdate();
                if (dropped > 0) {
                    LoggingHandler.sulog.info("[shard] Pruned {} expired {} tombstone(s).", dropped, label());
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] {} tombstone prune failed: {}", capital(label()), t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    private void ensureSchema() throws SQLException {
        // schemaReady is set only after both statements succeed, so a failure re-runs the DDL on
        // the next call.
        if (schemaReady) return;
        ShardDatabase.ensureSchema();
        Connection c = ShardDatabase.borrow();
        try (Statement s = c.createStatement()) {
            // VARCHAR(190) in utf8mb4 is at most 190 × 4 = 760 bytes, within InnoDB's 767-byte
            // index key limit. IF NOT EXISTS makes concurrent or repeated runs harmless.
            s.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS %s (
                      name       VARCHAR(190) NOT NULL PRIMARY KEY,
                      data       MEDIUMTEXT NULL,
                      updated_at BIGINT NOT NULL,
                      updated_by VARCHAR(64) NOT NULL,
                      deleted    TINYINT NOT NULL DEFAULT 0,
                      INDEX idx_updated (updated_at)
                    ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4"""
                    .formatted(dataTable()));
            s.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS %s (
                      server_id VARCHAR(64) NOT NULL PRIMARY KEY,
                      done_at   BIGINT NOT NULL
                    ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4"""
                    .formatted(migrationTable()));
            schemaReady = true;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * An empty label is returned as is; "region" becomes "Region".
     */
    private static String capital(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
