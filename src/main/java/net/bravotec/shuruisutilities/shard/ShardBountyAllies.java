package net.bravotec.shuruisutilities.shard;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Bounty alliance pairs replicated across the shard.
 * <p>
 * Each row records two players who have partied, keyed by pair key. Only adds are mirrored;
 * rows live until they age out via {@link #prune}.
 *
 * <p>All calls are blocking JDBC and should be invoked from a background thread by the caller.
 */
public final class ShardBountyAllies {

    private ShardBountyAllies() {}

    /** Cursor — the latest {@code updated_at} we've pulled; -1 until initialised. */
    private static volatile long watermark = -1L;
    /** Last pair key pulled at {@code watermark}; null when every row at that timestamp was pulled. */
    private static volatile String watermarkKey;
    private static volatile boolean ready;

    public static boolean active() {
        return ShardSync.active();
    }

    private static String table() {
        return ShardConfig.table("bounty_ally");
    }

    /** Marker table recording which servers have already carried their local ally stamps over. */
    private static String migrationTable() {
        return ShardConfig.table("bounty_migration");
    }

    /**
     * Load every shared ally pair we have in the DB. Returns the (pair-key, partied-at) pairs as
     * a map and advances the watermark to the newest {@code updated_at} seen.
     */
    public static Map<String, Long> loadAll() {
        Map<String, Long> out = new LinkedHashMap<>();
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("SELECT pair_key, partied_at, updated_at FROM " + table())) {
                // Starting from the current cursor means a load never moves it backwards. On an
                // empty table a -1 cursor stays -1, so poll() still runs its first-call setup.
                long high = watermark;
                while (rs.next()) {
                    // pair_key is the primary key, so no key repeats. The LinkedHashMap keeps the
                    // rows in the order the database returned them.
                    out.put(rs.getString(1), rs.getLong(2));
                    high = Math.max(high, rs.getLong(3));
                }
                // This is reached only after every row is read. On failure the cursor is
                // untouched, and the rows read before the error are still returned.
                watermarkKey = null;
                watermark = high;
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not load the shared ally stamps: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
        return out;
    }

    /**
     * Stamp every entry of {@code pairs} into the shared table. Additive: an existing row with a
     * different {@code partied_at} keeps the LATER timestamp. A null value is stamped as now.
     */
    public static void stamp(Map<String, Long> pairs) {
        // An empty map returns before the schema check or borrowing a connection.
        if (pairs.isEmpty()) {
            return;
        }
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            // One timestamp for the whole batch. Every row gets the same updated_at, and every
            // null value is stamped with this same instant.
            long now = System.currentTimeMillis();
            // GREATEST stops an older stamp from rolling partied_at back. updated_at is refreshed
            // anyway, so other servers see the row again even when partied_at did not change.
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + table()
                            + " (pair_key, partied_at, updated_at, updated_by) VALUES (?, ?, ?, ?)"
                            + " ON DUPLICATE KEY UPDATE partied_at = GREATEST(partied_at, VALUES(partied_at)),"
                            + " updated_at = VALUES(updated_at),"
                            + " updated_by = VALUES(updated_by)")) {
                for (Map.Entry<String, Long> e : pairs.entrySet()) {
                    ps.setString(1, e.getKey());
                    ps.setLong(2, e.getValue() == null ? now : e.getValue());
                    ps.setLong(3, now);
                    ps.setString(4, ShardConfig.get().serverId);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not stamp ally pairs: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    /** An ally pair recently added that originated on another shard. */
    public record Change(String pairKey, long partiedAt) {}

    /**
     * Pull every ally stamp touched since the last poll, minus this server's own writes (so we
     * don't fight our local memory). Advances the watermark. The first call only initialises the
     * watermark to the current maximum and returns nothing.
     */
    public static List<Change> poll() {
        List<Change> out = new ArrayList<>();
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            // A negative cursor means this is the first call. COALESCE turns an empty table into
            // 0, so afterwards the cursor is never negative.
            if (watermark < 0) {
                try (Statement s = c.createStatement();
                     ResultSet rs = s.executeQuery("SELECT COALESCE(MAX(updated_at), 0) FROM " + table())) {
                    watermarkKey = null;
                    watermark = rs.next() ? rs.getLong(1) : 0L;
                }
                // Nothing is returned here, so rows written before this server started are not
                // replayed as changes.
                return out;
            }
            String self = ShardConfig.get().serverId;
            long high = watermark;
            String highKey = watermarkKey;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT pair_key, partied_at, updated_at, updated_by FROM " + table()
                            + " WHERE updated_at > ?"
                            + (highKey != null ? " OR (updated_at = ? AND pair_key > ?)" : "")
                            + " ORDER BY updated_at ASC, pair_key ASC LIMIT 500")) {
                ps.setLong(1, high);
                if (highKey != null) {
                    ps.setLong(2, high);
                    ps.setString(3, highKey);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // The cursor also advances over this server's own rows, so they are not
                        // fetched again next time.
                        high = rs.getLong(3);
                        highKey = rs.getString(1);
                        if (self.equals(rs.getString(4))) {
                            continue;
                        }
                        out.add(new Change(rs.getString(1), rs.getLong(2)));
                    }
                }
            }
            // Not reached after an exception, so the same range is retried on the next poll.
            watermarkKey = highKey;
            watermark = high;
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Ally poll failed: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
        return out;
    }

    /**
     * One-time import of this server's local bounty-ally pairs into the shared table. Guarded by a
     * per-server marker so it runs exactly once. Single transaction — marker + import commit or
     * roll back together.
     *
     * @return how many pairs were actually imported (0 when the marker already existed or there
     *         was nothing to carry over)
     */
    public static int importLocal(Map<String, Long> local) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            // Auto-commit is off so the marker and the imported rows commit together. The inner
            // finally turns it back on before the connection is released.
            c.setAutoCommit(false);
            try {
                boolean first;
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT IGNORE INTO " + migrationTable()
                                + " (server_id, kind, done_at) VALUES (?, 'bounty_ally', ?)")) {
                    ps.setString(1, ShardConfig.get().serverId);
                    ps.setLong(2, System.currentTimeMillis());
                    first = ps.executeUpdate() > 0;
                }
                if (!first) {
                    // Ends the open transaction without writing anything.
                    c.rollback();
                    return 0;
                }
                int imported = 0;
                if (!local.isEmpty()) {
                    long now = System.currentTimeMillis();
                    try (PreparedStatement ps = c.prepareStatement(
                            "INSERT IGNORE INTO " + table()
                                    + " (pair_key, partied_at, updated_at, updated_by) VALUES (?, ?, ?, ?)")) {
                        for (Map.Entry<String, Long> e : local.entrySet()) {
                            // Unlike stamp(), a null time is skipped here rather than replaced
                            // with now.
                            if (e.getValue() == null) {
                                continue;
                            }
                            ps.setString(1, e.getKey());
                            ps.setLong(2, e.getValue());
                            ps.setLong(3, now);
                            ps.setString(4, ShardConfig.get().serverId);
                            ps.addBatch();
                        }
                        for (int r : ps.executeBatch()) {
                            if (r > 0) {
                                imported++;
                            }
                        }
                    }
                }
                c.commit();
                if (imported > 0) {
                    LoggingHandler.sulog.warn("[shard] Carried {} local ally stamp(s) into the shared table.", imported);
                }
                return imported;
            } catch (SQLException | RuntimeException e) {
                // The marker is rolled back with the import, so a failed run is tried again on a
                // later call. The rethrow sends the error to the outer catch, which logs it and
                // returns 0.
                try { c.rollback(); } catch (SQLException ignored) { }
                throw e;
            } finally {
                try { c.setAutoCommit(true); } catch (SQLException ignored) { }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not carry local ally stamps over: {}", t.toString());
            return 0;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /** Drop ally pairs partied longer ago than {@code windowMillis}. */
    public static void prune(long windowMillis) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table() + " WHERE partied_at < ?")) {
                // The cutoff is now minus the window. With the 3-day window (259,200,000 ms), rows
                // whose partied_at is more than 72 hours old are deleted.
                ps.setLong(1, System.currentTimeMillis() - windowMillis);
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not prune ally stamps: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Callers run this before borrowing their own connection, because it borrows and releases a
     * separate one.
     */
    private static void ensureSchema() throws SQLException {
        if (ready) {
            return;
        }
        ShardDatabase.ensureSchema();
        Connection c = ShardDatabase.borrow();
        try (Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + table() + " ("
                    + "  pair_key VARCHAR(80) NOT NULL PRIMARY KEY,"
                    + "  partied_at BIGINT NOT NULL,"
                    + "  updated_at BIGINT NOT NULL,"
                    + "  updated_by VARCHAR(64) NOT NULL,"
                    + "  INDEX idx_updated (updated_at)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + migrationTable() + " ("
                    + "  server_id VARCHAR(64) NOT NULL,"
                    + "  kind VARCHAR(32) NOT NULL,"
                    + "  done_at BIGINT NOT NULL,"
                    + "  PRIMARY KEY (server_id, kind)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // Set only after both tables exist, so a failure leaves it false and the next call
            // tries again. Concurrent first calls are harmless because of IF NOT EXISTS.
            ready = true;
        } finally {
            ShardDatabase.release(c);
        }
    }
}
