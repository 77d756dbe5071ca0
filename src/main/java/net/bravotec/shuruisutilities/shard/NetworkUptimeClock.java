package net.bravotec.shuruisutilities.shard;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * One cluster-wide uptime clock in the shared database.
 *
 * <p>A single row holds {@code last_alive}, the database time of the last network heartbeat.
 * All stamps are taken with the database's {@code NOW(3)}, so every shard compares against the
 * same clock.
 *
 * <p><b>Outage detection:</b> one shard claims the recovery exactly once via a
 * compare-and-swap on {@code last_alive} (see {@link #claimOutage(long)}).
 */
public final class NetworkUptimeClock {

    /** Fixed key of the single row. */
    private static final String ROW_ID = "network";

    /** Database-side wall-clock in epoch milliseconds. */
    private static final String DB_NOW_MILLIS = "CAST(UNIX_TIMESTAMP(NOW(3)) * 1000 AS SIGNED)";

    /** Set once the table has been created. */
    private static volatile boolean ready = false;

    private NetworkUptimeClock() {
    }

    private static String table() {
        return ShardConfig.table("uptime");
    }

    /**
     * Creates the single-row table on first use. Idempotent. The row itself is created by the
     * first {@link #beat()}.
     */
    private static void ensureSchema(final Connection c) throws Exception {
        if (ready) {
            return;
        }
        ShardDatabase.ensureSchema();
        // This runs on the caller's connection, which is borrowed first, so the caller's finally
        // returns it even if the CREATE throws.
        try (Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + table() + " ("
                    + "  id VARCHAR(32) NOT NULL PRIMARY KEY,"
                    + "  last_alive BIGINT NOT NULL"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // Set only after the CREATE succeeded. A failure leaves it false, so the next call
            // retries.
            ready = true;
        }
    }

    /**
     * The database's epoch wall-clock in milliseconds. Returns {@code -1} if the database is
     * unreachable.
     */
    public static long now() {
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            ensureSchema(c);
            try (Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("SELECT " + DB_NOW_MILLIS)) {
                // -1 cannot be mistaken for a real stamp, since database epoch milliseconds are
                // positive.
                return rs.next() ? rs.getLong(1) : -1L;
            }
        } catch (final Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not read the network clock: {}", t.toString());
            return -1L;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Reads {@code last_alive}, or {@code -1} if the database is unreachable or the row is
     * missing.
     */
    public static long lastAlive() {
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            ensureSchema(c);
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT last_alive FROM " + table() + " WHERE id = ?")) {
                ps.setString(1, ROW_ID);
                try (ResultSet rs = ps.executeQuery()) {
                    // A missing row and an unreachable database both give -1, so a caller cannot
                    // tell "never beaten" from "database down".
                    return rs.next() ? rs.getLong(1) : -1L;
                }
            }
        } catch (final Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not read the network uptime stamp: {}", t.toString());
            return -1L;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Refreshes the network heartbeat to the database's {@code NOW()}, creating the row if it
     * does not exist yet. Best-effort: a failure is logged, never thrown.
     */
    public static void beat() {
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            ensureSchema(c);
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + table()
                            + " (id, last_alive) VALUES (?, " + DB_NOW_MILLIS + ")"
                            + " ON DUPLICATE KEY UPDATE last_alive = " + DB_NOW_MILLIS)) {
                // Every shard writes this same row, so last_alive is the latest beat from any
                // shard.
                ps.setString(1, ROW_ID);
                ps.executeUpdate();
            }
        } catch (final Throwable t) {
            LoggingHandler.sulog.warn("[shard] Network uptime beat failed: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Atomically claims the outage recovery: sets {@code last_alive = NOW()} only if
     * {@code last_alive} still equals {@code observedLastAlive}.
     *
     * <p>Shards that saw the same {@code last_alive} race on this compare-and-swap; only one
     * gets affected-rows {@code 1}, the rest get {@code 0}.
     *
     * @param observedLastAlive the {@code last_alive} this shard saw before reconnecting.
     * @return {@code true} if this shard claimed the recovery; {@code false} if a peer already did.
     */
    public static boolean claimOutage(final long observedLastAlive) {
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            ensureSchema(c);
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE " + table()
                            + " SET last_alive = " + DB_NOW_MILLIS
                            + " WHERE id = ? AND last_alive = ?")) {
                ps.setString(1, ROW_ID);
                ps.setLong(2, observedLastAlive);
                // Exactly 1 because the update is keyed by the primary key on a single row.
                return ps.executeUpdate() == 1;
            }
        } catch (final Throwable t) {
            LoggingHandler.sulog.warn("[shard] Network outage claim failed: {}", t.toString());
            // Fail closed: a failed claim counts as not won.
            return false;
        } finally {
            ShardDatabase.release(c);
        }
    }
}
