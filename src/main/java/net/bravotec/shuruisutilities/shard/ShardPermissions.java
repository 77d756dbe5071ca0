package net.bravotec.shuruisutilities.shard;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Shares permissions across the network through SQL tables.
 *
 * <p>One row holds the global permission tree as a single JSON document, and a second table
 * holds one row per player. A change writes a row and returns; every shard polls for rows with
 * a newer timestamp than it last saw, skipping the ones it wrote itself.
 */
public final class ShardPermissions {

    private ShardPermissions() {}

    /** Highest core timestamp seen so far; negative until the first poll or write. */
    private static volatile long coreWatermark = -1L;

    /**
     * Highest user-row timestamp seen so far. It is negative until the first poll or join.
     */
    private static volatile long userWatermark = -1L;

    /**
     * Set once the permission tables have been created.
     */
    private static volatile boolean ready;

    public static boolean active() {
        return ShardSync.active();
    }

    private static String coreTable() {
        return ShardConfig.table("perm_core");
    }

    private static String userTable() {
        return ShardConfig.table("perm_user");
    }

    // ---------- publishing ----------

    /** Publishes the global permission tree. Other servers adopt it on their next poll. */
    public static boolean saveCore(String json) {
        // Stays null if ensureSchema or borrow throws. It is still passed to release.
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            long now = System.currentTimeMillis();
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + coreTable()
                + " (id, data, updated_at, updated_by) VALUES (1, ?, ?, ?)"
                + " ON DUPLICATE KEY UPDATE data = VALUES(data), updated_at = VALUES(updated_at),"
                + " updated_by = VALUES(updated_by)")) {
                ps.setString(1, json);
                ps.setLong(2, now);
                ps.setString(3, ShardConfig.get().serverId);
                ps.executeUpdate();
            }
            // Move past our own write so the next poll does not fetch it back.
            coreWatermark = Math.max(coreWatermark, now);
            return true;
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not publish the permission core: {}", t.toString());
            return false;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Returns the global tree if another server published a newer one than this server last saw,
     * otherwise null.
     *
     * <p>The first poll only records the timestamp and adopts nothing.
     */
    public static String pollCore() {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("SELECT data, updated_at, updated_by FROM " + coreTable()
                     + " WHERE id = 1")) {
                if (!rs.next()) return null;
                long updated = rs.getLong(2);
                // The watermark stays negative while no row exists, so the first poll after the
                // row appears is still the recording one.
                if (coreWatermark < 0) { coreWatermark = updated; return null; }
                // Timestamps come from each writer's own clock. A write stamped at or below the
                // watermark is never adopted.
                if (updated <= coreWatermark) return null;
                // Our own write is not adopted here; saveCore already moved the watermark past it.
                if (ShardConfig.get().serverId.equals(rs.getString(3))) return null;
                coreWatermark = updated;
                return rs.getString(1);
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Permission core poll failed: {}", t.toString());
            return null;
        } finally {
            ShardDatabase.release(c);
        }
    }

    // ---------- per-player rows ----------

    /** Reads one player's stored permission data, or null if there is none or the read fails. */
    public static String loadUser(UUID uuid) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement("SELECT data FROM " + userTable() + " WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // uuid is the primary key, so there is at most one row.
                    return rs.next() ? rs.getString(1) : null;
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not read the permissions of {}: {}", uuid, t.toString());
            return null;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /** One player's permission row. */
    public record UserRow(UUID uuid, String name, String json) {}

    /** Publishes several rows in one batch. */
    public static boolean saveUsers(List<UserRow> rows) {
        // An empty list does no database work, not even the schema check.
        if (rows.isEmpty()) return true;
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            long now = System.currentTimeMillis();
            String self = ShardConfig.get().serverId;
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + userTable()
                + " (uuid, name, data, updated_at, updated_by) VALUES (?, ?, ?, ?, ?)"
                + " ON DUPLICATE KEY UPDATE name = VALUES(name), data = VALUES(data),"
                + " updated_at = VALUES(updated_at), updated_by = VALUES(updated_by)")) {
                for (UserRow row : rows) {
                    ps.setString(1, row.uuid().toString());
                    ps.setString(2, row.name());
                    ps.setString(3, row.json());
                    // Every row in the batch gets the same timestamp.
                    ps.setLong(4, now);
                    ps.setString(5, self);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            // The watermark stays put; pollUsers skips our own rows by updated_by.
            return true;
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not publish {} permission row(s): {}",
                rows.size(), t.toString());
            return false;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Reads the rows other servers changed since the last poll, up to 500 at a time plus the rest
     * of any timestamp group the limit cuts into.
     */
    public static List<UserRow> pollUsers() {
        List<UserRow> out = new ArrayList<>();
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            // Until the first poll the watermark is negative. This call only records the newest
            // existing timestamp. On an empty table COALESCE yields 0, so the next poll fetches
            // every row.
            if (userWatermark < 0) {
                try (Statement s = c.createStatement();
                     ResultSet rs = s.executeQuery("SELECT COALESCE(MAX(updated_at), 0) FROM " + userTable())) {
                    userWatermark = rs.next() ? rs.getLong(1) : 0L;
                }
                return out; // first poll only records the watermark
            }
            String self = ShardConfig.get().serverId;
            long bookmark = userWatermark;
            long high = bookmark;
            Set<String> seen = new HashSet<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT uuid, name, data, updated_at, updated_by FROM "
                + userTable() + " WHERE updated_at > ? ORDER BY updated_at ASC LIMIT 500")) {
                ps.setLong(1, bookmark);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        seen.add(rs.getString(1));
                        // The watermark advances over every row read, including our own writes and
                        // rows with a bad uuid, so none of them is fetched again.
                        high = Math.max(high, rs.getLong(4));
                        if (self.equals(rs.getString(5))) continue; // our own write
                        try {
                            out.add(new UserRow(UUID.fromString(rs.getString(1)), rs.getString(2),
                                rs.getString(3)));
                        } catch (IllegalArgumentException malformed) {
                            LoggingHandler.sulog.warn("[shard] Skipping a permission row with an unreadable uuid.");
                        }
                    }
                }
            }
            // A full batch may have stopped inside a group of equal timestamps; read the rest of it.
            if (seen.size() >= 500) {
                try (PreparedStatement ps = c.prepareStatement("SELECT uuid, name, data, updated_at, updated_by FROM "
                    + userTable() + " WHERE updated_at = ?")) {
                    ps.setLong(1, high);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            if (!seen.add(rs.getString(1))) continue; // already read above
                            if (self.equals(rs.getString(5))) continue; // our own write
                            try {
                                out.add(new UserRow(UUID.fromString(rs.getString(1)), rs.getString(2),
                                    rs.getString(3)));
                            } catch (IllegalArgumentException malformed) {
                                LoggingHandler.sulog.warn("[shard] Skipping a permission row with an unreadable uuid.");
                            }
                        }
                    }
                }
            }
            // Only reached when the whole result set was read. If reading fails partway, the rows
            // already collected are still returned and the watermark stays put, so the next poll
            // delivers them again.
            userWatermark = high;
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Permission poll failed: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
        return out;
    }

    // ---------- syncing ----------

    /** What this server gets when it joins the network. */
    public record Snapshot(String core, Map<UUID, String> users) {}

    /**
     * Brings this server onto the network's permissions, or carries them there if it arrives first.
     *
     * <p>Both inserts ignore rows that already exist, so it is only ever the first server to reach
     * an empty table that seeds it. Every server after that adopts the network's tree rather than
     * replacing it with its own. Returns null if anything fails.
     */
    public static Snapshot join(String coreJson, List<UserRow> users) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            long now = System.currentTimeMillis();
            String self = ShardConfig.get().serverId;

            // Only one row with id 1 can exist, so only the first server to get here inserts it.
            try (PreparedStatement ps = c.prepareStatement("INSERT IGNORE INTO " + coreTable()
                + " (id, data, updated_at, updated_by) VALUES (1, ?, ?, ?)")) {
                ps.setString(1, coreJson);
                ps.setLong(2, now);
                ps.setString(3, self);
                if (ps.executeUpdate() > 0) {
                    LoggingHandler.sulog.warn("[shard] Seeded the shared permission core from this server, because the"
                        + " network had none. Every server joining after this adopts it.");
                }
            }

            int imported = 0;
            if (!users.isEmpty()) {
                try (PreparedStatement ps = c.prepareStatement("INSERT IGNORE INTO " + userTable()
                    + " (uuid, name, data, updated_at, updated_by) VALUES (?, ?, ?, ?, ?)")) {
                    for (UserRow row : users) {
                        ps.setString(1, row.uuid().toString());
                        ps.setString(2, row.name());
                        ps.setString(3, row.json());
                        ps.setLong(4, now);
                        ps.setString(5, self);
                        ps.addBatch();
                    }
                    // Rows ignored as duplicates report a count of 0. Only positive counts are
                    // taken as imported.
                    for (int r : ps.executeBatch()) if (r > 0) imported++;
                }
            }
            if (imported > 0) {
                LoggingHandler.sulog.warn("[shard] Carried {} local permission row(s) onto the network. Players"
                    + " already there were left alone.", imported);
            }

            String core = null;
            try (Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("SELECT data, updated_at FROM " + coreTable() + " WHERE id = 1")) {
                if (rs.next()) {
                    core = rs.getString(1);
                    // Setting the watermark from the tree just returned keeps the next pollCore
                    // from adopting it a second time. Math.max keeps it from moving backwards if a
                    // poll ran earlier.
                    coreWatermark = Math.max(coreWatermark, rs.getLong(2));
                }
            }

            Map<UUID, String> rows = new LinkedHashMap<>();
            try (Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("SELECT uuid, data, updated_at FROM " + userTable())) {
                long high = userWatermark;
                while (rs.next()) {
                    try {
                        rows.put(UUID.fromString(rs.getString(1)), rs.getString(2));
                    } catch (IllegalArgumentException malformed) {
                        LoggingHandler.sulog.warn("[shard] Skipping a permission row with an unreadable uuid: {}",
                            rs.getString(1));
                    }
                    // Counted even for rows with an unreadable uuid, matching pollUsers.
                    high = Math.max(high, rs.getLong(3));
                }
                // Covers every row in the snapshot, including the ones this call just inserted, so
                // pollUsers does not deliver them again.
                userWatermark = high;
            }
            return new Snapshot(core, rows);
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not join the network's permissions: {}", t.toString());
            return null;
        } finally {
            ShardDatabase.release(c);
        }
    }

    // ---------- schema ----------

    private static void ensureSchema() throws SQLException {
        // Set only after both tables are created, so a failed attempt is retried on the next call.
        // Concurrent first calls may both run the statements, which IF NOT EXISTS allows.
        if (ready) return;
        ShardDatabase.ensureSchema();
        // Borrowed outside the try. If borrowing fails, there is nothing to release.
        Connection c = ShardDatabase.borrow();
        try (Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + coreTable() + " ("
                + "  id TINYINT NOT NULL PRIMARY KEY,"
                + "  data LONGTEXT NOT NULL,"
                + "  updated_at BIGINT NOT NULL,"
                + "  updated_by VARCHAR(64) NOT NULL"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + userTable() + " ("
                + "  uuid CHAR(36) NOT NULL PRIMARY KEY,"
                + "  name VARCHAR(32) NULL,"
                + "  data MEDIUMTEXT NOT NULL,"
                + "  updated_at BIGINT NOT NULL,"
                + "  updated_by VARCHAR(64) NOT NULL,"
                + "  INDEX idx_updated (updated_at)"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            ready = true;
        } finally {
            ShardDatabase.release(c);
        }
    }
}
