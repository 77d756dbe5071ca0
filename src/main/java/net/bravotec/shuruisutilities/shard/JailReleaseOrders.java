/*
 * Stores release orders for jailed players in a shared SQL table keyed by UUID, so any shard can
 * record one and apply it later. order inserts or refreshes an order, pending sweeps orders older
 * than 30 days and returns the rest, and consume deletes one once it has been applied. Each call
 * creates the table lazily and borrows a pooled connection, which it returns in finally. Failures
 * are logged, not thrown.
 */
package net.bravotec.shuruisutilities.shard;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Durable orders to release a jailed player, stored in the shard database so they can be applied
 * when that player is next seen.
 */
public final class JailReleaseOrders {

    private JailReleaseOrders() {}

    private static String table() { return ShardConfig.table("jailrelease"); }

    /** How long an order is kept before it is swept: 30 days. */
    private static final long TTL_MILLIS = 30L * 24 * 60 * 60 * 1000;

    /** Set once the table is known to exist. */
    private static volatile boolean ready;

    public static void order(UUID playerId) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            // ON DUPLICATE KEY UPDATE turns a repeat order for the same UUID into a timestamp
            // refresh instead of a primary-key error, which restarts its 30-day life.
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + table() + " (uuid, created_at) VALUES (?, ?)"
                    + " ON DUPLICATE KEY UPDATE created_at = VALUES(created_at)")) {
                ps.setString(1, playerId.toString());
                ps.setLong(2, System.currentTimeMillis());
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[jail] Could not record a release order for {}: {}", playerId, t.toString());
        } finally { ShardDatabase.release(c); }
    }

    /** Every order still outstanding. Expired ones are deleted first. */
    public static Set<UUID> pending() {
        Set<UUID> out = new HashSet<>();
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            // Sweeping first keeps expired rows out of the result. A row created 31 days ago is
            // below now minus TTL_MILLIS and is deleted.
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table() + " WHERE created_at < ?")) {
                ps.setLong(1, System.currentTimeMillis() - TTL_MILLIS);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = c.prepareStatement("SELECT uuid FROM " + table());
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // A stored value that is not a valid UUID is skipped rather than ending the
                    // read.
                    try { out.add(UUID.fromString(rs.getString(1))); } catch (IllegalArgumentException ignored) {}
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[jail] Could not read release orders: {}", t.toString());
        } finally { ShardDatabase.release(c); }
        return out;
    }

    public static void consume(UUID playerId) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table() + " WHERE uuid = ?")) {
                ps.setString(1, playerId.toString());
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[jail] Could not consume a release order for {}: {}", playerId, t.toString());
        } finally { ShardDatabase.release(c); }
    }

    private static void ensureSchema() throws Exception {
        // The flag is unsynchronised, so two first calls may both run the CREATE statement, and IF
        // NOT EXISTS makes the second one do nothing.
        if (ready) return;
        ShardDatabase.ensureSchema();
        Connection c = ShardDatabase.borrow();
        try (Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + table() + " ("
                    + "  uuid CHAR(36) NOT NULL PRIMARY KEY,"
                    + "  created_at BIGINT NOT NULL"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // This is set only after the statement succeeds, so a failed creation is tried again
            // on the next call.
            ready = true;
        } finally { ShardDatabase.release(c); }
    }
}
