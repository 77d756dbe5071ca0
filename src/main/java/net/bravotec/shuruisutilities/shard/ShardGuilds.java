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
import java.util.function.UnaryOperator;

import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * The shared guild store.
 *
 * <p>A guild is one row, keyed by its id, holding its whole record as JSON.
 * The record is opaque to this class - the guild code turns it into a guild
 * and back. Nothing is deleted: a removed guild sets {@code deleted} and keeps
 * its row, so the deletion can be picked up by other servers.
 */
public final class ShardGuilds {

    /**
     * Static-only holder; never instantiated.
     */
    private ShardGuilds() {}

    /**
     * Highest {@code updated_at} seen so far, in millis; -1 until the first
     * poll or load. Polls only return rows changed after it.
     */
    private static volatile long watermark = -1L;

    /**
     * Id of the last row polled at exactly {@link #watermark}; null when every
     * row at that time has been seen.
     */
    private static volatile String watermarkId;

    /**
     * Set once the table is known to exist; until then every call tries CREATE TABLE IF NOT EXISTS
     * again.
     */
    private static volatile boolean ready;

    public static boolean active() {
        return ShardSync.active();
    }

    private static String table() {
        return ShardConfig.table("guild");
    }

    /** Reads every guild that is not deleted. */
    public static Map<String, String> loadAll() {
        // Empty on failure as well as on an empty table; the error is only logged.
        Map<String, String> out = new LinkedHashMap<>();
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("SELECT id, data, updated_at FROM " + table()
                         + " WHERE deleted = 0")) {
                // Starts from the current watermark so a load never moves it backwards.
                long high = watermark;
                while (rs.next()) {
                    out.put(rs.getString(1), rs.getString(2));
                    // Only live rows count here, so the watermark reflects the newest live guild,
                    // not the newest deletion.
                    high = Math.max(high, rs.getLong(3));
                }
                if (high != watermark) watermarkId = null;
                watermark = high;
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not load the shared guilds: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
        return out;
    }

    /** Inserts or updates one guild's record and clears a deletion. */
    public static void save(String id, String json) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            long now = System.currentTimeMillis();
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + table()
                            + " (id, data, updated_at, updated_by, deleted) VALUES (?, ?, ?, ?, 0)"
                            + " ON DUPLICATE KEY UPDATE data = VALUES(data),"
                            + " updated_at = VALUES(updated_at), updated_by = VALUES(updated_by),"
                            + " deleted = 0")) {
                ps.setString(1, id);
                ps.setString(2, json);
                ps.setLong(3, now);
                ps.setString(4, ShardConfig.get().serverId);
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not save guild {}: {}", id, t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Saves a guild as a read-modify-write that cannot lose another shard's
     * change. The caller gets the current record, changes it, and returns the
     * new version; this holds the row locked while it does. The record is
     * opaque here - the caller does the JSON. Nothing is saved when the guild
     * is missing or deleted.
     *
     * @param merge turns the stored JSON into the JSON to keep, or null to save nothing
     */
    public static void mergeSave(String id, UnaryOperator<String> merge) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            // The row lock from FOR UPDATE lasts until commit or rollback, so this must run in one
            // transaction.
            c.setAutoCommit(false);
            String current = null;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT data FROM " + table() + " WHERE id = ? AND deleted = 0 FOR UPDATE")) {
                ps.setString(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    // A missing or deleted row leaves current null.
                    if (rs.next()) current = rs.getString(1);
                }
            }
            // Rolling back here releases the lock without writing.
            if (current == null) { c.rollback(); return; }
            String merged = merge.apply(current);
            // No write when the caller declines or nothing changed, so updated_at does not move
            // and other shards see no change.
            if (merged == null || merged.equals(current)) { c.rollback(); return; }
            long now = System.currentTimeMillis();
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE " + table() + " SET data = ?, updated_at = ?, updated_by = ? WHERE id = ?")) {
                ps.setString(1, merged);
                ps.setLong(2, now);
                ps.setString(3, ShardConfig.get().serverId);
                ps.setString(4, id);
                ps.executeUpdate();
            }
            c.commit();
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not merge-save guild {}: {}", id, t.toString());
            // The lock is released even when the failure came after the select.
            if (c != null) try { c.rollback(); } catch (SQLException ignored) { }
        } finally {
            ShardDatabase.release(c);
        }
    }

    /** Marks a guild deleted, keeping the row so the deletion can be watched for. */
    public static void delete(String id) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            long now = System.currentTimeMillis();
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE " + table()
                            + " SET deleted = 1, updated_at = ?, updated_by = ? WHERE id = ?")) {
                ps.setLong(1, now);
                ps.setString(2, ShardConfig.get().serverId);
                ps.setString(3, id);
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not delete guild {}: {}", id, t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    /** One watched guild change. {@code json} is null for a deletion. */
    public record Change(String id, String json) {}

    /**
     * Reads guilds changed by other servers since the last poll. The first
     * call only sets the watermark and returns nothing. Never throws.
     */
    public static List<Change> poll() {
        List<Change> out = new ArrayList<>();
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            // First call: jump to the newest time in the table, deleted rows included, and report
            // nothing, because the existing guilds come from loadAll. COALESCE gives 0 on an empty
            // table, so the next call starts from 0 and does not stay at -1.
            if (watermark < 0) {
                try (Statement s = c.createStatement();
                     ResultSet rs = s.executeQuery("SELECT COALESCE(MAX(updated_at), 0) FROM " + table())) {
                    watermark = rs.next() ? rs.getLong(1) : 0L;
                }
                return out;
            }
            String self = ShardConfig.get().serverId;
            long high = watermark;
            String highId = watermarkId;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id, data, deleted, updated_at, updated_by FROM " + table()
                            + " WHERE updated_at > ?"
                            + (highId == null ? "" : " OR (updated_at = ? AND id > ?)")
                            + " ORDER BY updated_at ASC, id ASC LIMIT 200")) {
                ps.setLong(1, high);
                if (highId != null) { ps.setLong(2, high); ps.setString(3, highId); }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Raised before the self check so this server's own rows are passed over
                        // and not read again.
                        high = Math.max(high, rs.getLong(4));
                        highId = rs.getString(1);
                        // Rows written by this server are already applied locally.
                        if (self.equals(rs.getString(5))) continue;
                        out.add(new Change(rs.getString(1),
                                rs.getInt(3) == 1 ? null : rs.getString(2)));
                    }
                }
            }
            // Left unchanged when the query fails, so the same rows are tried on the next poll.
            watermark = high;
            watermarkId = highId;
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Guild poll failed: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
        return out;
    }

    /**
     * Carries local guilds into the shared table. Guilds already shared are
     * left alone. Returns how many were carried over.
     */
    public static int importLocal(Map<String, String> local) {
        // An empty map returns before touching the database or schema.
        if (local.isEmpty()) return 0;
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            int imported = 0;
            long now = System.currentTimeMillis();
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT IGNORE INTO " + table()
                            + " (id, data, updated_at, updated_by, deleted) VALUES (?, ?, ?, ?, 0)")) {
                for (Map.Entry<String, String> e : local.entrySet()) {
                    ps.setString(1, e.getKey());
                    ps.setString(2, e.getValue());
                    ps.setLong(3, now);
                    ps.setString(4, ShardConfig.get().serverId);
                    ps.addBatch();
                }
                // Only rows actually inserted report a positive count; skipped ids, and drivers
                // that report no count, are not counted.
                for (int r : ps.executeBatch()) if (r > 0) imported++;
            }
            if (imported > 0) LoggingHandler.sulog.warn(
                    "[shard] Carried {} local guild(s) into the shared table. Guilds already there were left alone.", imported);
            return imported;
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not carry local guilds over: {}", t.toString());
            return 0;
        } finally {
            ShardDatabase.release(c);
        }
    }

    private static void ensureSchema() throws SQLException {
        if (ready) return;
        ShardDatabase.ensureSchema();
        Connection c = ShardDatabase.borrow();
        try (Statement s = c.createStatement()) {
            // No foreign keys, no constraints beyond the key: a guild is one
            // self-contained record.
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + table() + " ("
                    + "  id VARCHAR(64) NOT NULL PRIMARY KEY,"
                    + "  data MEDIUMTEXT NOT NULL,"
                    + "  updated_at BIGINT NOT NULL,"
                    + "  updated_by VARCHAR(64) NOT NULL,"
                    + "  deleted TINYINT NOT NULL DEFAULT 0,"
                    + "  INDEX idx_updated (updated_at)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // Set only after CREATE succeeds; concurrent first calls may both run it, which IF NOT
            // EXISTS allows.
            ready = true;
        } finally {
            ShardDatabase.release(c);
        }
    }
}
