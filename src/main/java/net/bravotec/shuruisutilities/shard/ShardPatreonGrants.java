package net.bravotec.shuruisutilities.shard;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.patreon.PatreonGrants;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Shares the Patreon grant list between shards through a database table.
 *
 * <p>At boot the local grants are carried into the shared table and the full
 * shared list is handed to {@link PatreonGrants}. Afterwards the table is polled
 * for rows changed since the last pass, and the whole list is reloaded whenever
 * anything changed.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class ShardPatreonGrants {

    private ShardPatreonGrants() {}

    public static boolean active() {
        return ShardSync.active();
    }

    /**
     * Name of the shared grants table, resolved on every call.
     */
    private static String table() {
        return ShardConfig.table("patreon_grants");
    }

    /**
     * Highest {@code updated_at} folded into local state. {@code -1} means the
     * watermark has not been primed yet.
     */
    private static volatile long watermark = -1L;
    /**
     * Set only after CREATE TABLE succeeds, so a failure retries on the next call; concurrent
     * callers may both run the create, which IF NOT EXISTS tolerates.
     */
    private static volatile boolean ready;

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        if (!active()) {
            return;
        }
        // Snapshot the local grants on the server thread, then sync off-thread.
        List<PatreonGrants.GrantEntry> local = PatreonGrants.fileGrants();
        ShardExecutor.submit(() -> syncOnLoad(local));
    }

    /**
     * Carries anything local into the shared table, then loads the shared list.
     *
     * <p>{@code INSERT IGNORE} makes the import safe to run every boot: an entry
     * already in the table is left alone rather than overwritten.
     */
    public static void syncOnLoad(List<PatreonGrants.GrantEntry> localFileGrants) {
        // Import comes first so the local entries are part of what readAll returns; the watermark
        // is primed last, so poll reloads only for rows written after this load.
        try {
            importLocal(localFileGrants);
            PatreonGrants.applyShared(readAll());
            primeWatermark();
        } catch (Throwable t) {
            LoggingHandler.sulog.error(
                    "[shard] Could not load the shared Patreon grants at boot: {}", t.toString());
        }
    }

    /**
     * Polls for grants written since the last pass and reloads the full list
     * when any changed.
     */
    public static void poll() {
        if (!active()) {
            return;
        }
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            // An unprimed watermark is primed with no reload; nothing is applied on this pass.
            if (watermark < 0L) {
                primeWatermark(c);
                return;
            }
            long high = watermark;
            boolean changed = false;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT updated_at FROM " + table() + " WHERE updated_at > ? ORDER BY updated_at ASC LIMIT 500")) {
                ps.setLong(1, watermark);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        high = Math.max(high, rs.getLong(1));
                        changed = true;
                    }
                }
            }
            if (changed) {
                PatreonGrants.applyShared(readAll(c));
                // Advanced only after applyShared returns, so a failed read leaves the watermark
                // in place and the same rows trigger a retry next pass.
                watermark = high;
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Patreon grant poll failed: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    /** The whole shared list, parsed. */
    private static List<PatreonGrants.GrantEntry> readAll() throws SQLException {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            return readAll(c);
        } finally {
            ShardDatabase.release(c);
        }
    }

    private static List<PatreonGrants.GrantEntry> readAll(Connection c) throws SQLException {
        List<PatreonGrants.GrantEntry> out = new ArrayList<>();
        try (Statement s = c.createStatement();
             ResultSet rs = s.executeQuery(
                     "SELECT match_type, match_value, rewards FROM " + table())) {
            while (rs.next()) {
                PatreonGrants.GrantEntry e = new PatreonGrants.GrantEntry();
                // Any match_type other than "uuid" is read as a name.
                if ("uuid".equals(rs.getString(1))) {
                    e.uuid = rs.getString(2);
                } else {
                    e.name = rs.getString(2);
                }
                e.rewards = parseRewards(rs.getString(3));
                out.add(e);
            }
        }
        return out;
    }

    /**
     * Carries the local list into the shared table. {@code INSERT IGNORE}
     * keeps it idempotent: entries already in the table are left alone.
     * Returns how many entries actually landed.
     */
    static int importLocal(List<PatreonGrants.GrantEntry> grants) throws SQLException {
        // Null or empty input returns before any schema or connection work.
        if (grants == null || grants.isEmpty()) {
            return 0;
        }
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            int imported = 0;
            // One timestamp and writer id for the whole batch.
            long now = System.currentTimeMillis();
            String self = ShardConfig.get().serverId;
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT IGNORE INTO " + table()
                            + " (grant_key, match_type, match_value, rewards, updated_at, updated_by)" +
                            " VALUES (?, ?, ?, ?, ?, ?)")) {
                for (PatreonGrants.GrantEntry g : grants) {
                    String[] keyed = keyFor(g);
                    if (keyed == null) {
                        continue;
                    }
                    String rewards = cleanRewardsJson(g.rewards);
                    if (rewards == null) {
                        continue;
                    }
                    ps.setString(1, keyed[0]);
                    ps.setString(2, keyed[1]);
                    ps.setString(3, keyed[2]);
                    ps.setString(4, rewards);
                    ps.setLong(5, now);
                    ps.setString(6, self);
                    ps.addBatch();
                }
                // Only positive counts are tallied: an ignored duplicate reports 0, and a driver
                // answering SUCCESS_NO_INFO (-2) is not counted either.
                for (int r : ps.executeBatch()) {
                    if (r > 0) {
                        imported++;
                    }
                }
            }
            if (imported > 0) {
                LoggingHandler.sulog.warn(
                        "[shard] Carried {} local Patreon grant(s) into the shared table. " +
                                "Grants already there were left alone.", imported);
            }
            return imported;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Keys an entry by UUID when it has one, otherwise by its lower-cased name,
     * so the same entry written on two shards lands on one row.
     */
    private static String[] keyFor(PatreonGrants.GrantEntry g) {
        if (g == null) {
            return null;
        }
        if (g.uuid != null && !g.uuid.isBlank()) {
            String u = g.uuid.trim();
            // The "u:" and "n:" prefixes keep a UUID and a name with the same text on separate
            // rows.
            return new String[]{"u:" + u, "uuid", u};
        }
        if (g.name != null && !g.name.isBlank()) {
            // Locale.ROOT keeps the key independent of the server locale; " Steve " becomes
            // "n:steve".
            String n = g.name.trim().toLowerCase(Locale.ROOT);
            return new String[]{"n:" + n, "name", n};
        }
        return null;
    }

    /**
     * Trims each key and drops null and blank ones: [" vip ", "", null] becomes ["vip"]. Returns
     * null when none remain or the list is null.
     */
    private static String cleanRewardsJson(List<String> raw) {
        if (raw == null) {
            return null;
        }
        List<String> keys = new ArrayList<>();
        for (String k : raw) {
            if (k == null) {
                continue;
            }
            String t = k.trim();
            if (!t.isEmpty()) {
                keys.add(t);
            }
        }
        // An entry with no rewards is not written.
        if (keys.isEmpty()) {
            return null;
        }
        return DataManager.getGson().toJson(keys);
    }

    private static List<String> parseRewards(String json) {
        try {
            // A null array from Gson yields an empty list, as does a parse failure below.
            String[] arr = DataManager.getGson().fromJson(json, String[].class);
            List<String> out = new ArrayList<>();
            if (arr != null) {
                for (String s : arr) {
                    if (s != null && !s.isBlank()) {
                        out.add(s.trim());
                    }
                }
            }
            return out;
        } catch (Throwable t) {
            // An unreadable rewards list becomes an empty one.
            LoggingHandler.sulog.error("[shard] A shared Patreon grant could not be read: {}", t.toString());
            return new ArrayList<>();
        }
    }

    private static void primeWatermark() {
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            primeWatermark(c);
        } catch (Throwable t) {
            LoggingHandler.sulog.warn(
                    "[shard] Could not prime the Patreon grant watermark: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    private static void primeWatermark(Connection c) throws SQLException {
        try (Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT COALESCE(MAX(updated_at), 0) FROM " + table())) {
            // COALESCE turns an empty table into 0, so any later row with a positive updated_at
            // counts as a change.
            watermark = rs.next() ? rs.getLong(1) : 0L;
        }
    }

    private static void ensureSchema() throws SQLException {
        if (ready) {
            return;
        }
        ShardDatabase.ensureSchema();
        Connection c = ShardDatabase.borrow();
        try (Statement s = c.createStatement()) {
            s.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS " + table() + " ("
                            + "  grant_key VARCHAR(190) NOT NULL PRIMARY KEY,"
                            + "  match_type VARCHAR(8) NOT NULL,"
                            + "  match_value VARCHAR(190) NOT NULL,"
                            // A JSON array of reward keys.
                            + "  rewards TEXT NOT NULL,"
                            + "  updated_at BIGINT NOT NULL,"
                            + "  updated_by VARCHAR(64) NOT NULL,"
                            + "  INDEX idx_pg_updated (updated_at)"
                            + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            ready = true;
        } finally {
            ShardDatabase.release(c);
        }
    }
}
