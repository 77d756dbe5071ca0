package net.bravotec.shuruisutilities.shard;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.airdrop.AirdropManager;
import net.bravotec.shuruisutilities.airdrop.ModuleAirdrop;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Keeps airdrops a single event across the whole network.
 *
 * <p>A shard records the drops and clears it observes in a shared event table; the other
 * shards poll that table and mirror each event on their own airdrop manager.
 *
 * <p>Nothing is written or read while {@link ShardSync#active()} is false.
 */
public final class ShardAirdrop {

    /**
     * Stored in action VARCHAR(16); any new action name must fit in 16 characters.
     */
    static final String ACTION_SPAWN = "spawn";
    static final String ACTION_CLEAR = "clear";

    private ShardAirdrop() {
    }

    /** Coordination follows the shard sync being active. */
    public static boolean active() {
        return ShardSync.active();
    }

    private static String table() {
        return ShardConfig.table("airdrop_events");
    }

    /** Highest event id this server has already seen; negative until primed. */
    private static volatile long cursor = -1L;
    /**
     * Both fields are volatile so updates made by one thread are seen by the next caller. Without
     * a lock, two threads may both run CREATE TABLE IF NOT EXISTS, which the IF NOT EXISTS makes
     * harmless.
     */
    private static volatile boolean ready;

    // =========================================================================
    // Publish
    // =========================================================================

    /**
     * Record that <em>this</em> server just spawned a drop, so the rest of the network
     * mirrors it.
     */
    public static void publishSpawn() {
        publish(ACTION_SPAWN);
    }

    /** Record that this server cleared the drop, so the rest of the network matches. */
    public static void publishClear() {
        publish(ACTION_CLEAR);
    }

    private static void publish(String action) {
        // Checked when the event is submitted, not when the queued task runs.
        if (!active()) return;
        // The insert runs on ShardExecutor so the caller does not wait on the database. A failure
        // is only logged, and the other shards never see that event.
        ShardExecutor.submit(() -> {
            Connection c = null;
            try {
                ensureSchema();
                c = ShardDatabase.borrow();
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO " + table() + " (action, created_by, created_at) VALUES (?, ?, ?)")) {
                    ps.setString(1, action);
                    ps.setString(2, ShardConfig.get().serverId);
                    ps.setLong(3, System.currentTimeMillis());
                    ps.executeUpdate();
                }
            } catch (Throwable t) {
                LoggingHandler.sulog.error("[shard] Could not publish airdrop '{}' event: {}", action, t.toString());
            } finally {
                ShardDatabase.release(c);
            }
        });
    }

    // =========================================================================
    // Poll — apply what the other shards did, once each
    // =========================================================================

    /**
     * Apply every airdrop event from other servers that this server has not seen yet.
     *
     * <p>The events are applied on the server thread.
     */
    public static void poll() {
        if (!active()) return;
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();

            if (cursor < 0) {
                // First sight of the table: start after whatever is already there, so
                // past events are not replayed.
                primeCursor(c);
                // The first poll only primes and applies nothing. Events inserted after priming
                // are picked up by the next poll.
                return;
            }

            String self = ShardConfig.get().serverId;
            // Starts at the cursor, so an empty result leaves it unchanged.
            long high = cursor;
            List<String> toApply = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id, action, created_by FROM " + table() + " WHERE id > ? ORDER BY id ASC LIMIT 100")) {
                ps.setLong(1, cursor);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // The cursor also moves past this server's own events, so they are never
                        // fetched again.
                        high = Math.max(high, rs.getLong(1));
                        if (self.equals(rs.getString(3))) continue; // our own, already live
                        toApply.add(rs.getString(2));
                    }
                }
            }
            // The cursor moves before the apply is queued. Each event is applied at most once, and
            // events skipped because no server is running are not retried.
            cursor = high;
            if (toApply.isEmpty()) return;

            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // Applied on the server thread through execute, not on the polling thread.
            if (server != null) server.execute(() -> apply(server, toApply));
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Airdrop event poll failed: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    private static void apply(MinecraftServer server, List<String> actions) {
        AirdropManager mgr = ModuleAirdrop.getManager();
        // With no airdrop manager the batch is dropped; the cursor has already passed it.
        if (mgr == null) return;
        // Actions run in id order, so a spawn followed by a clear in one batch ends with no drop.
        for (String action : actions) {
            try {
                if (ACTION_SPAWN.equals(action)) {
                    // Only mirror if we are not already hosting one.
                    if (!mgr.hasActiveDrop()) mgr.spawnAirdropResult(server);
                } else if (ACTION_CLEAR.equals(action)) {
                    if (mgr.hasActiveDrop()) mgr.removeActiveChest(server);
                }
            } catch (Throwable t) {
                LoggingHandler.sulog.warn("[shard] Could not apply airdrop '{}' event: {}", action, t.toString());
            }
        }
    }

    /** Drop old events so the table does not grow without bound. */
    public static void prune(long olderThanMillis) {
        if (!active()) return;
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM " + table() + " WHERE created_at < ?")) {
                // Example: olderThanMillis 3_600_000 removes events created more than an hour ago.
                ps.setLong(1, System.currentTimeMillis() - olderThanMillis);
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Airdrop event prune failed: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    // =========================================================================
    // Internals
    // =========================================================================

    private static void primeCursor(Connection c) throws SQLException {
        try (Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT COALESCE(MAX(id), 0) FROM " + table())) {
            // COALESCE gives 0 on an empty table, so the cursor becomes 0 or more and priming
            // happens once. Every later id, starting at 1, is applied.
            cursor = rs.next() ? rs.getLong(1) : 0L;
        }
    }

    private static void ensureSchema() throws SQLException {
        if (ready) return;
        ShardDatabase.ensureSchema();
        Connection c = ShardDatabase.borrow();
        try (Statement s = c.createStatement()) {
            s.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS " + table() + " ("
                            + "  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                            + "  action VARCHAR(16) NOT NULL,"
                            + "  created_by VARCHAR(64) NOT NULL,"
                            + "  created_at BIGINT NOT NULL,"
                            + "  INDEX idx_ad_created (created_at)"
                            + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // Set only after the CREATE succeeds; a failed attempt is retried on the next call.
            ready = true;
        } finally {
            ShardDatabase.release(c);
        }
    }
}
