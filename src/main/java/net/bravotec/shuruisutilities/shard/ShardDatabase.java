package net.bravotec.shuruisutilities.shard;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Properties;

import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

public final class ShardDatabase {
    // Small idle pool: at most this many connections are kept for reuse, the rest are closed on release.
    private static final int MAX_IDLE = 12;

    private static final int VALIDATE_TIMEOUT_SECONDS = 2;

    // A pooled connection idle for longer than this is validated before it is handed out again.
    private static final long VALIDATE_AFTER_IDLE_MS = 30_000;

    private ShardDatabase() {}

    private static final class Pooled {

        final Connection c;

        final long idleSince;

        Pooled(Connection c, long idleSince) {
            this.c = c;
            this.idleSince = idleSince;
        }
    }

    private static final Deque<Pooled> IDLE = new ArrayDeque<>();

    // Schema setup runs once; reset on pool shutdown so it is checked again afterwards.
    private static volatile boolean schemaReady = false;

    /** The database's error code for adding a column that is already there. */
    private static final int DUPLICATE_COLUMN = 1060;

    // Default socket and connect timeouts, applied unless the JDBC URL sets its own.

    private static final int SOCKET_TIMEOUT_MS = 60_000;

    private static final int CONNECT_TIMEOUT_MS = 10_000;

    // Set once the MariaDB driver class has been found.

    private static volatile boolean driverChecked = false;

    /**
     * Check out a connection: reuses a pooled one (validated if it sat idle too long); dials a fresh one when the pool
     * is empty. A checked-out connection is exclusively the caller's until {@link #release}.
     */
    static Connection borrow() throws SQLException {
        // Loops until it returns. Each stale or broken pooled connection is closed and the next is
        // tried; only an empty pool leads to a fresh connect.
        for (;;) {
            Pooled p;
            synchronized (IDLE) {
                // Only pool access is locked, so validation and connecting never block other
                // borrowers. Taking the head while release appends at the tail hands out the
                // longest-idle connection first.
                p = IDLE.pollFirst();
            }
            if (p == null) {
                ShardConfig.Values v = ShardConfig.get();
                requireDriver();
                Connection c = DriverManager.getConnection(v.jdbcUrl, connectionProperties(v));
                // Connections released to the pool are always back in auto-commit, so a fresh one
                // is put in the same state.
                c.setAutoCommit(true);
                return c;
            }
            Connection c = p.c;
            // A connection idle for at most 30 seconds is returned without a round trip. Older
            // ones pay an isValid check of up to 2 seconds.
            boolean warm = System.currentTimeMillis() - p.idleSince <= VALIDATE_AFTER_IDLE_MS;
            try {
                // An exception from isClosed or isValid counts as a dead connection and falls
                // through to close.
                if (c != null && !c.isClosed() && (warm || c.isValid(VALIDATE_TIMEOUT_SECONDS))) {
                    return c;
                }
            } catch (SQLException e) {
            }
            close(c);
        }
    }

    /**
     * Connection properties: DB credentials plus, unless the URL sets them, socket/connect timeouts so an unreachable
     * database fails instead of blocking indefinitely.
     */
    private static Properties connectionProperties(ShardConfig.Values v) {
        Properties p = new Properties();
        if (v.username != null) p.setProperty("user", v.username);
        if (v.password != null) p.setProperty("password", v.password);
        // The match is case-insensitive and a plain substring check, so a timeout set anywhere in
        // the URL suppresses the default. A null URL gets both defaults.
        String url = v.jdbcUrl == null ? "" : v.jdbcUrl.toLowerCase(Locale.ROOT);
        if (!url.contains("sockettimeout=")) p.setProperty("socketTimeout", Integer.toString(SOCKET_TIMEOUT_MS));
        if (!url.contains("connecttimeout=")) p.setProperty("connectTimeout", Integer.toString(CONNECT_TIMEOUT_MS));
        return p;
    }

    /** Ensure the MariaDB JDBC driver is present; fail with an actionable hint. */
    private static void requireDriver() throws SQLException {
        if (driverChecked) return;
        try {
            Class.forName("org.mariadb.jdbc.Driver");
            // The flag is set only on success, so a missing driver is checked and logged again on
            // every connect attempt.
            driverChecked = true;
        } catch (ClassNotFoundException e) {
            LoggingHandler.sulog.error(
                    "[shard] The MariaDB JDBC driver is not on the classpath, so the shard layer cannot start. "
                            + "It normally arrives with DragonMineZ, which embeds it. Check that DragonMineZ loaded,"
                            + " or install mariadb-java-client alongside it.");
            throw new SQLException("MariaDB JDBC driver not present");
        }
    }

    /**
     * Return a borrowed connection: reset to auto-commit and pool it (capped). An open transaction is rolled back
     * before re-pooling; if that fails the connection is closed instead.
     */
    static void release(Connection c) {
        if (c == null) return;
        try {
            // An already closed connection is dropped rather than pooled.
            if (c.isClosed()) return;
            // A borrower that left a transaction open has it rolled back here, so the next
            // borrower never inherits uncommitted work.
            if (!c.getAutoCommit()) {
                c.rollback();
                c.setAutoCommit(true);
            }
        } catch (SQLException e) {
            close(c);
            return;
        }
        synchronized (IDLE) {
            if (IDLE.size() < MAX_IDLE) {
                IDLE.addLast(new Pooled(c, System.currentTimeMillis()));
                return;
            }
        }
        // Runs outside the lock. Connections beyond the 12 idle slots are closed instead of kept.
        close(c);
    }

    static void close(Connection c) {
        try {
            if (c != null) c.close();
        } catch (SQLException ignored) {
        }
    }

    /** Close every idle connection (shard unload / reload). */
    static void shutdown() {
        synchronized (IDLE) {
            while (!IDLE.isEmpty()) {
                Pooled p = IDLE.pollFirst();
                if (p != null) close(p.c);
            }
            // Connections still checked out are untouched here; when released later they enter the
            // pool again.
            schemaReady = false;
        }
    }

    /**
     * Run-once schema setup on a borrowed connection: creates the vault and presence tables and adds any columns
     * missing from older tables.
     */
    static void ensureSchema() throws SQLException {
        // Each step checks before it creates, so rerunning after a partial failure is harmless.
        // The flag is set only after every step succeeds, so a failure is retried on the next
        // call.
        if (schemaReady) return;
        String vault = ShardConfig.table("player_vault");
        String presence = ShardConfig.table("presence");

        Connection c = borrow();
        try (Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + vault
                    + " ("
                    + "  uuid CHAR(36) NOT NULL PRIMARY KEY,"
                    + "  name VARCHAR(32) NULL,"
                    + "  data LONGBLOB NULL,"
                    + "  data_version INT NOT NULL DEFAULT 0,"
                    + "  updated_at BIGINT NOT NULL DEFAULT 0,"
                    + "  owner_server VARCHAR(64) NULL,"
                    + "  owner_since BIGINT NOT NULL DEFAULT 0,"
                    + "  INDEX idx_owner (owner_server)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + presence
                    + " ("
                    + "  uuid CHAR(36) NOT NULL PRIMARY KEY,"
                    + "  name VARCHAR(32) NOT NULL,"
                    + "  server_id VARCHAR(64) NOT NULL,"
                    + "  seen_at BIGINT NOT NULL,"
                    + "  INDEX idx_server (server_id)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

            // These columns are not in the CREATE statements, so every table, fresh or old, gets
            // them through this path.
            addColumnIfMissing(c, vault, "last_server", "VARCHAR(64) NULL");
            addColumnIfMissing(c, presence, "tex_value", "TEXT NULL");
            addColumnIfMissing(c, presence, "tex_signature", "TEXT NULL");
            addColumnIfMissing(c, vault, "handover_to", "VARCHAR(64) NULL");

            schemaReady = true;
            LoggingHandler.sulog.info("[shard] Vault schema ready ({}, {}).", vault, presence);
        } finally {
            release(c);
        }
    }

    /** Adds the column when the table lacks it; the auction and the ghosts add theirs here too. */
    static void addColumnIfMissing(Connection c, String table, String column, String definition)
            throws SQLException {
        // Only the current schema (DATABASE()) is searched, so a same-named table in another
        // schema does not count.
        String probe = "SELECT COUNT(*) FROM information_schema.COLUMNS "
                + "WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? AND COLUMN_NAME = ?";
        try (PreparedStatement ps = c.prepareStatement(probe)) {
            ps.setString(1, table);
            ps.setString(2, column);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getInt(1) > 0) return;
            }
        }
        try (Statement s = c.createStatement()) {
            s.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
            LoggingHandler.sulog.info("[shard] Added column {}.{}.", table, column);
        } catch (SQLException e) {
            // Another server starting at the same moment added it after the probe above.
            if (e.getErrorCode() != DUPLICATE_COLUMN) throw e;
        }
    }
}
