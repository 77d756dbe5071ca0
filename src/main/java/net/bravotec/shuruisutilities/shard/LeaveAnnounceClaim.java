package net.bravotec.shuruisutilities.shard;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Cross-shard dedupe for the leave message, so one leave is announced once even though
 * several backends may see it.
 */
final class LeaveAnnounceClaim {

    /**
     * Current time in epoch milliseconds, evaluated on the database host, so every comparison
     * against the stored stamps uses the one clock that wrote them.
     */
    private static final String DB_NOW_MILLIS = "CAST(UNIX_TIMESTAMP(NOW(3)) * 1000 AS SIGNED)";

    /**
     * The dedupe window: a second leave within this time and without a login in between is
     * not announced.
     */
    private static final long WINDOW_MILLIS = 30_000L;

    /** Set once the table has been created. */
    private static volatile boolean schemaReady = false;

    private LeaveAnnounceClaim() {
    }

    private static String table() {
        return ShardConfig.table("leave_announce");
    }

    /**
     * Creates the shared table on first use. Idempotent. Borrows a connection just for this
     * one statement.
     */
    private static void ensureSchema() throws SQLException {
        // Unsynchronised check. Two threads may both run the CREATE, which is harmless because of
        // IF NOT EXISTS.
        if (schemaReady) {
            return;
        }
        ShardDatabase.ensureSchema();
        final Connection c = ShardDatabase.borrow();
        try (Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + table() + " ("
                    + "  uuid CHAR(36) NOT NULL PRIMARY KEY,"
                    + "  last_leave_at BIGINT NOT NULL DEFAULT 0,"
                    + "  last_login_at BIGINT NOT NULL DEFAULT 0"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // Set only after the CREATE succeeded. A failure leaves it false, so the next call
            // tries again.
            schemaReady = true;
        } finally {
            // This connection is returned before tryClaimLeave borrows its own, so a caller holds
            // at most one at a time.
            ShardDatabase.release(c);
        }
    }

    /**
     * Atomically claims the right to announce {@code id}'s leave.
     *
     * <p><b>Announces</b> (claim won) when this is the first leave seen for the account, when
     * there was a login since the last leave, or when the previous leave happened
     * {@value #WINDOW_MILLIS}ms or more ago. <b>Suppresses</b> ({@code false}) when a leave was
     * already claimed within the window with no login in between.
     *
     * <p><b>Fails open</b> (returns {@code true}) when the database cannot be reached.
     *
     * <p>The SQL shape (ON DUPLICATE KEY UPDATE) targets MariaDB/MySQL.
     */
    static boolean tryClaimLeave(final UUID id) {
        Connection c = null;
        try {
            // A failure here also lands in the catch below and announces.
            ensureSchema();
            c = ShardDatabase.borrow();
            // Only touches last_leave_at when the claim wins (new leave after a login, or the
            // window has passed); for a duplicate it is left alone.
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + table()
                            + " (uuid, last_leave_at, last_login_at) VALUES (?, " + DB_NOW_MILLIS + ", 0)"
                            + " ON DUPLICATE KEY UPDATE last_leave_at = IF("
                            + "     last_login_at > last_leave_at OR " + DB_NOW_MILLIS + " - last_leave_at >= "
                            + WINDOW_MILLIS + ","
                            + "     " + DB_NOW_MILLIS + ", last_leave_at)")) {
                // UUID.toString() is always 36 characters, matching the CHAR(36) key.
                ps.setString(1, id.toString());
                // Non-zero when the row was inserted or its stamp changed (claim won); zero when
                // the row was left as it was (suppressed).
                final int affected = ps.executeUpdate();
                // With MySQL's changed-rows reporting, an insert gives 1, a changed stamp gives 2,
                // and an unchanged row gives 0. Example: a leave at 1_000_000 and another at
                // 1_020_000 with no login gives a 20_000 gap, which is under 30_000, so 0 rows and
                // the leave is suppressed. At 1_030_000 the stamp moves and the leave is
                // announced.
                return affected != 0;
            }
        } catch (final Throwable t) {
            // Fail open: announce rather than risk silently dropping a leave message.
            LoggingHandler.sulog.warn("[shard] Leave claim for {} failed, announcing anyway: {}", id, t.toString());
            return true;
        } finally {
            // c is still null here if ensureSchema or borrow threw.
            ShardDatabase.release(c);
        }
    }

    /**
     * Records a fresh login for {@code id}: stamps {@code last_login_at} with the database time
     * and leaves {@code last_leave_at} untouched, so the next leave is announced again.
     *
     * <p>Creates the row on first login. Best-effort only: a failure is logged, never thrown.
     */
    static void recordLogin(final UUID id) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + table()
                            + " (uuid, last_leave_at, last_login_at) VALUES (?, 0, " + DB_NOW_MILLIS + ")"
                            + " ON DUPLICATE KEY UPDATE last_login_at = " + DB_NOW_MILLIS)) {
                ps.setString(1, id.toString());
                // last_login_at now exceeds last_leave_at, so the next leave passes the IF in
                // tryClaimLeave.
                ps.executeUpdate();
            }
        } catch (final Throwable t) {
            LoggingHandler.sulog.warn("[shard] Recording the login stamp for {} failed: {}", id, t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }
}
