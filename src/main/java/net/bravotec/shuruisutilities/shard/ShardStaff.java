package net.bravotec.shuruisutilities.shard;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.staff.StaffGoalConfig;
import net.bravotec.shuruisutilities.staff.StaffGoalManager;
import net.bravotec.shuruisutilities.staff.StaffRoster;
import net.bravotec.shuruisutilities.staff.StaffWeek;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * This class has only static members and a private constructor. It is registered on the Forge
 * event bus only so that onServerStarted fires.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class ShardStaff {
    private ShardStaff() {}

    public static boolean active() { return ShardSync.active(); }

    private static String rosterTable() { return ShardConfig.table("staff_roster"); }
    private static String timeTable()   { return ShardConfig.table("staff_time"); }
    private static String weekTable()   { return ShardConfig.table("staff_week"); }
    private static String weekEvalTable() { return ShardConfig.table("staff_week_eval"); }
    private static String noticeTable() { return ShardConfig.table("staff_notice"); }

    /** uuid -> [totalMillis, sessions, tasksApproved, tasksCompleted] summed over every OTHER server.
     *  Re-read from MySQL by refreshRemoteTotals. */
    private static final Map<UUID, long[]> REMOTE = new ConcurrentHashMap<>();

    /** uuid -> the latest clock-out on any OTHER server. Re-read from MySQL by refreshRemoteTotals. */
    private static final Map<UUID, Long> REMOTE_LAST_OUT = new ConcurrentHashMap<>();

    /** uuid -> (weekId -> millis) summed over every OTHER server, for the previous week and the
     *  current week only. Re-read from MySQL by refreshRemoteWeekTotals. */
    private static final Map<UUID, Map<Long, Long>> REMOTE_WEEK = new ConcurrentHashMap<>();

    /** High-water mark of updated_at we have consumed, so the poll only fetches what changed. */
    private static volatile long rosterWatermark = -1L;
    /** uuid of the last row read at rosterWatermark; the next poll resumes after it among rows sharing that stamp. */
    private static volatile String rosterWatermarkUuid = "";

    /**
     * ready is set once the shared tables exist. Every public entry point calls ensureSchema,
     * which checks this flag first.
     */
    private static volatile boolean ready = false;

    // ---- read side ----

    private static long remote(UUID id, int idx) {
        // With sharding inactive, every remote value reads as 0. Callers can then add these values
        // to their local ones unconditionally.
        if (!active() || id == null) return 0;
        long[] v = REMOTE.get(id);
        // Array positions follow the column order of the SUM query in refreshRemoteTotals: 0
        // millis, 1 sessions, 2 approved, 3 completed.
        return v == null ? 0 : v[idx];
    }

    /** Other servers' time for this player (0 when alone). Pair with this server's own columns. */
    public static long remoteMillis(UUID id)         { return remote(id, 0); }
    public static long remoteSessions(UUID id)       { return remote(id, 1); }
    public static long remoteTasksApproved(UUID id)  { return remote(id, 2); }
    public static long remoteTasksCompleted(UUID id) { return remote(id, 3); }

    /** The latest clock-out on another server (0 when alone or none). */
    public static long remoteLastClockOut(UUID id) {
        return !active() || id == null ? 0 : REMOTE_LAST_OUT.getOrDefault(id, 0L);
    }

    /** Other servers' millis for this player in one week, from the refreshed cache (0 when alone or
     *  not yet refreshed). Reads memory, not MySQL. */
    public static long remoteWeekMillisCached(UUID id, long weekId) {
        if (!active() || id == null) return 0;
        Map<Long, Long> weeks = REMOTE_WEEK.get(id);
        if (weeks == null) return 0;
        Long v = weeks.get(weekId);
        return v == null ? 0 : v;
    }

    // ---- boot: one-time local -> shared sync ----

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        if (!active()) return;
        // Capture this server's local state on the server thread, then do every MySQL call on the
        // shared executor.
        List<StaffRoster.ShardSnap> snap = StaffRoster.shardSnapshot();
        ShardExecutor.submit(() -> {
            try {
                // If the import throws, the error is logged and the refresh, prime and pull below
                // still run. The three calls after it catch and log their own errors, so they never
                // stop each other.
                try { importLocal(snap); }
                catch (Throwable t) { LoggingHandler.sulog.error("[shard] Could not carry this server's staff data over: {}", t.toString()); }
                refreshRemoteTotals();   // prime the cache
                // The watermark is primed after the import and before the full pull. Rows already
                // present at prime time reach this server through pullFullRoster; rows written
                // later reach it through pollRoster.
                primeRosterWatermark();
                pullFullRoster();        // apply the shared roster as it stands now
            } catch (Throwable t) {
                LoggingHandler.sulog.error("[shard] Could not load the shared staff data at boot: {}", t.toString());
            }
        });
    }

    /**
     * Bootstrap the shared tables from this server's local data.
     *
     * Roster rows use {@code INSERT IGNORE}, so a row that already exists -- written by another server,
     * or by an earlier import -- is left untouched, and only players the shard does not know yet are
     * added. Time and week rows are upserted under this server's own id, so other servers' rows are
     * never touched.
     */
    static void importLocal(List<StaffRoster.ShardSnap> snap) throws SQLException {
        // With an empty snapshot, nothing is imported and ensureSchema is not called here.
        // refreshRemoteTotals creates the tables right after.
        if (snap == null || snap.isEmpty()) return;
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            long now = System.currentTimeMillis();
            String self = ShardConfig.get().serverId;

            int rosterRows = 0;
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT IGNORE INTO " + rosterTable()
                  + " (uuid, role, name, granted_at, flagged, deleted, updated_at, updated_by)"
                  + " VALUES (?, ?, ?, ?, ?, 0, ?, ?)")) {
                for (StaffRoster.ShardSnap s : snap) {
                    ps.setString(1, s.uuid()); ps.setString(2, s.role()); ps.setString(3, s.name());
                    ps.setLong(4, s.grantedAt()); ps.setInt(5, s.flagged() ? 1 : 0);
                    ps.setLong(6, now); ps.setString(7, self);
                    ps.addBatch();
                }
                // INSERT IGNORE reports 0 for a row that was skipped as a duplicate. Only counts
                // above 0 (rows actually inserted) are tallied.
                for (int r : ps.executeBatch()) if (r > 0) rosterRows++;
            }

            int timeRows = 0;
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + timeTable()
                  + " (uuid, server_id, total_millis, sessions, tasks_approved, tasks_completed,"
                  + " last_clock_in, last_clock_out, updated_at)"
                  + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"
                  + " ON DUPLICATE KEY UPDATE total_millis = VALUES(total_millis), sessions = VALUES(sessions),"
                  + " tasks_approved = VALUES(tasks_approved), tasks_completed = VALUES(tasks_completed),"
                  + " last_clock_in = VALUES(last_clock_in), last_clock_out = VALUES(last_clock_out),"
                  + " updated_at = VALUES(updated_at)")) {
                for (StaffRoster.ShardSnap s : snap) {
                    // Players with no contribution get no time row, although their week rows are
                    // still written below.
                    if (!s.hasContribution()) continue;
                    ps.setString(1, s.uuid()); ps.setString(2, self);
                    ps.setLong(3, s.totalMillis()); ps.setInt(4, s.sessions());
                    ps.setInt(5, s.tasksApproved()); ps.setInt(6, s.tasksCompleted());
                    ps.setLong(7, s.lastClockIn()); ps.setLong(8, s.lastClockOut()); ps.setLong(9, now);
                    ps.addBatch(); timeRows++;
                }
                // Executing a batch with nothing added is avoided; the roster batch above always
                // has rows because snap is non-empty.
                if (timeRows > 0) ps.executeBatch();
            }

            writeWeekRows(c, snap, now, self);
            LoggingHandler.sulog.warn("[shard] Carried this server's staff data over: {} new roster row(s), {} time row(s) for '{}'. "
                    + "Existing roster rows and other servers' time were left alone.", rosterRows, timeRows, self);
        } finally {
            ShardDatabase.release(c);
        }
    }

    // ---- write side (self-attributed, off-thread, failure-isolated) ----

    /** Publish an upserted roster row. */
    public static void publishRoster(UUID id, String role, String name, long grantedAt, boolean flagged) {
        // A null or empty role publishes nothing, because role is NOT NULL in the roster table.
        if (!active() || id == null || role == null || role.isEmpty()) return;
        ShardExecutor.submit(() -> {
            Connection c = null;
            try {
                ensureSchema();
                c = ShardDatabase.borrow();
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO " + rosterTable()
                      + " (uuid, role, name, granted_at, flagged, deleted, updated_at, updated_by)"
                      + " VALUES (?, ?, ?, ?, ?, 0, ?, ?)"
                      + " ON DUPLICATE KEY UPDATE role = VALUES(role), name = VALUES(name),"
                      + " granted_at = VALUES(granted_at), flagged = VALUES(flagged),"
                      + " deleted = 0, updated_at = VALUES(updated_at), updated_by = VALUES(updated_by)")) {
                    // A null name is stored as an empty string rather than NULL.
                    ps.setString(1, id.toString()); ps.setString(2, role); ps.setString(3, name == null ? "" : name);
                    ps.setLong(4, grantedAt); ps.setInt(5, flagged ? 1 : 0);
                    // updated_by records this server, so pollRoster and pullFullRoster on this
                    // server skip the row.
                    ps.setLong(6, System.currentTimeMillis()); ps.setString(7, ShardConfig.get().serverId);
                    ps.executeUpdate();
                }
            } catch (Throwable t) {
                LoggingHandler.sulog.error("[shard] Could not publish staff roster row for {}: {}", id, t.toString());
            } finally { ShardDatabase.release(c); }
        });
    }

    /** Tombstone a roster row. */
    public static void publishRosterDelete(UUID id) {
        if (!active() || id == null) return;
        ShardExecutor.submit(() -> {
            Connection c = null;
            try {
                ensureSchema();
                c = ShardDatabase.borrow();
                try (PreparedStatement ps = c.prepareStatement(
                        "UPDATE " + rosterTable() + " SET deleted = 1, updated_at = ?, updated_by = ? WHERE uuid = ?")) {
                    ps.setLong(1, System.currentTimeMillis()); ps.setString(2, ShardConfig.get().serverId);
                    ps.setString(3, id.toString()); ps.executeUpdate();
                }
            } catch (Throwable t) {
                LoggingHandler.sulog.error("[shard] Could not publish staff revoke for {}: {}", id, t.toString());
            } finally { ShardDatabase.release(c); }
        });
    }

    /** Publish this server's running totals for the supplied players. */
    public static void publishLedger(List<StaffRoster.ShardSnap> snap) {
        if (!active() || snap == null || snap.isEmpty()) return;
        ShardExecutor.submit(() -> {
            Connection c = null;
            try {
                ensureSchema();
                c = ShardDatabase.borrow();
                long now = System.currentTimeMillis();
                String self = ShardConfig.get().serverId;
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO " + timeTable()
                      + " (uuid, server_id, total_millis, sessions, tasks_approved, tasks_completed,"
                      + " last_clock_in, last_clock_out, updated_at)"
                      + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"
                      + " ON DUPLICATE KEY UPDATE total_millis = VALUES(total_millis), sessions = VALUES(sessions),"
                      + " tasks_approved = VALUES(tasks_approved), tasks_completed = VALUES(tasks_completed),"
                      + " last_clock_in = VALUES(last_clock_in), last_clock_out = VALUES(last_clock_out),"
                      + " updated_at = VALUES(updated_at)")) {
                    int n = 0;
                    for (StaffRoster.ShardSnap s : snap) {
                        if (!s.hasContribution()) continue;
                        ps.setString(1, s.uuid()); ps.setString(2, self);
                        ps.setLong(3, s.totalMillis()); ps.setInt(4, s.sessions());
                        ps.setInt(5, s.tasksApproved()); ps.setInt(6, s.tasksCompleted());
                        ps.setLong(7, s.lastClockIn()); ps.setLong(8, s.lastClockOut());
                        ps.setLong(9, now); ps.addBatch(); n++;
                    }
                    if (n > 0) ps.executeBatch();
                }
                writeWeekRows(c, snap, now, self);
            } catch (Throwable t) {
                LoggingHandler.sulog.error("[shard] Could not publish staff time rows: {}", t.toString());
            } finally { ShardDatabase.release(c); }
        });
    }

    /** Upsert this server's per-week totals for the supplied players. Week keys that are not numbers
     *  and non-positive values are skipped. */
    private static void writeWeekRows(Connection c, List<StaffRoster.ShardSnap> snap, long now,
                                      String self) throws SQLException {
        // The caller owns the connection and releases it. This method only closes its own
        // statement.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO " + weekTable()
              + " (uuid, server_id, week_id, millis, updated_at)"
              + " VALUES (?, ?, ?, ?, ?)"
              + " ON DUPLICATE KEY UPDATE millis = VALUES(millis), updated_at = VALUES(updated_at)")) {
            int n = 0;
            for (StaffRoster.ShardSnap s : snap) {
                for (Map.Entry<String, Long> w : s.weekMillis().entrySet()) {
                    long weekId;
                    // Week keys that do not parse as a long, such as "abc", are skipped rather
                    // than failing the batch.
                    try { weekId = Long.parseLong(w.getKey()); }
                    catch (NumberFormatException e) { continue; }
                    if (w.getValue() == null || w.getValue() <= 0) continue;
                    ps.setString(1, s.uuid()); ps.setString(2, self);
                    ps.setLong(3, weekId); ps.setLong(4, w.getValue()); ps.setLong(5, now);
                    ps.addBatch(); n++;
                }
            }
            if (n > 0) ps.executeBatch();
        }
    }

    /** Delete THIS server's time and week rows for a player. Other servers' rows are untouched. */
    public static void deleteOwnLedger(UUID id) {
        if (!active() || id == null) return;
        ShardExecutor.submit(() -> {
            Connection c = null;
            try {
                ensureSchema();
                c = ShardDatabase.borrow();
                try (PreparedStatement ps = c.prepareStatement(
                        "DELETE FROM " + timeTable() + " WHERE uuid = ? AND server_id = ?")) {
                    ps.setString(1, id.toString()); ps.setString(2, ShardConfig.get().serverId);
                    ps.executeUpdate();
                }
                // The weekly rollup goes too.
                try (PreparedStatement ps = c.prepareStatement(
                        "DELETE FROM " + weekTable() + " WHERE uuid = ? AND server_id = ?")) {
                    ps.setString(1, id.toString()); ps.setString(2, ShardConfig.get().serverId);
                    ps.executeUpdate();
                }
                // Drop the cached aggregates immediately rather than waiting for the next refresh.
                REMOTE.remove(id);
                REMOTE_WEEK.remove(id);
            } catch (Throwable t) {
                LoggingHandler.sulog.error("[shard] Could not delete staff time row for {}: {}", id, t.toString());
            } finally { ShardDatabase.release(c); }
        });
    }

    // ---- cache refresh (cross-server blend) ----

    /** Recompute the per-player other-server totals and replace the cache with them. */
    public static void refreshRemoteTotals() {
        if (!active()) return;
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            Map<UUID, long[]> fresh = new ConcurrentHashMap<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT uuid, SUM(total_millis), SUM(sessions), SUM(tasks_approved), SUM(tasks_completed)"
                  + " FROM " + timeTable() + " WHERE server_id <> ? GROUP BY uuid")) {
                ps.setString(1, ShardConfig.get().serverId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        try { fresh.put(UUID.fromString(rs.getString(1)),
                                new long[]{ rs.getLong(2), rs.getLong(3), rs.getLong(4), rs.getLong(5) }); }
                        catch (IllegalArgumentException e) { /* malformed uuid row */ }
                    }
                }
            }
            Map<UUID, Long> lastOut = new ConcurrentHashMap<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT uuid, MAX(last_clock_out) FROM " + timeTable()
                    + " WHERE server_id <> ? GROUP BY uuid")) {
                ps.setString(1, ShardConfig.get().serverId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        try { lastOut.put(UUID.fromString(rs.getString(1)), rs.getLong(2)); }
                        catch (IllegalArgumentException e) { /* malformed uuid row */ }
                    }
                }
            }
            // The fresh map is built completely before the cache is replaced. If the query fails,
            // the exception skips this line and the previous cache stays in place.
            REMOTE.putAll(fresh); REMOTE.keySet().retainAll(fresh.keySet());
            REMOTE_LAST_OUT.putAll(lastOut); REMOTE_LAST_OUT.keySet().retainAll(lastOut.keySet());
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Staff totals refresh failed: {}", t.toString());
        } finally { ShardDatabase.release(c); }
    }

    /** Recompute the other-server totals for the current AND previous week only, in one query, and
     *  replace the weekly cache with them. */
    public static void refreshRemoteWeekTotals() {
        if (!active()) return;
        long curWeek = StaffWeek.weekIdOf(System.currentTimeMillis(), StaffGoalConfig.zone);
        // Only these two week ids are cached. Asking the cache for any other week returns 0.
        long prevWeek = StaffWeek.previousWeek(curWeek);
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            Map<UUID, Map<Long, Long>> fresh = new ConcurrentHashMap<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT uuid, week_id, SUM(millis) FROM " + weekTable()
                  + " WHERE server_id <> ? AND week_id IN (?, ?) GROUP BY uuid, week_id")) {
                ps.setString(1, ShardConfig.get().serverId);
                ps.setLong(2, curWeek);
                ps.setLong(3, prevWeek);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        try { fresh.computeIfAbsent(UUID.fromString(rs.getString(1)), k -> new HashMap<>())
                                .put(rs.getLong(2), rs.getLong(3)); }
                        catch (IllegalArgumentException e) { /* malformed uuid row */ }
                    }
                }
            }
            // Players with no rows from other servers in either of the two weeks drop out of the
            // cache. remoteWeekMillisCached then returns 0 for them.
            REMOTE_WEEK.putAll(fresh); REMOTE_WEEK.keySet().retainAll(fresh.keySet());
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Staff weekly totals refresh failed: {}", t.toString());
        } finally { ShardDatabase.release(c); }
    }

    // ---- weekly goal notices ----

    /** Claim-then-notify for one week's candidates. The claim row is written even when the player
     *  meets the goal, so no server re-evaluates the same week for them; only a shortfall queues a
     *  notice. Runs off-thread. */
    public static void evaluateWeek(long weekId, List<StaffGoalManager.Candidate> candidates,
                                    List<String> recipients, long goalMillis) {
        if (!active() || candidates == null || candidates.isEmpty()
                || recipients == null || recipients.isEmpty()) return;
        ShardExecutor.submit(() -> {
            Connection c = null;
            try {
                ensureSchema();
                c = ShardDatabase.borrow();
                String self = ShardConfig.get().serverId;

                // Other servers' week sums are read once for every candidate. Keys are the raw
                // uuid strings from the table and are matched against cand.uuid() without parsing,
                // so they must be spelled the same way.
                Map<String, Long> remote = new HashMap<>();
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT uuid, SUM(millis) FROM " + weekTable()
                      + " WHERE week_id = ? AND server_id <> ? GROUP BY uuid")) {
                    ps.setLong(1, weekId);
                    ps.setString(2, self);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) remote.put(rs.getString(1), rs.getLong(2));
                    }
                }

                long nowMs = System.currentTimeMillis();
                for (StaffGoalManager.Candidate cand : candidates) {
                    // INSERT IGNORE on the (uuid, week_id) primary key IS the atomic claim: the one
                    // server that wins it evaluates the player, every other server sees the row and
                    // skips.
                    boolean won;
                    try (PreparedStatement claim = c.prepareStatement(
                            "INSERT IGNORE INTO " + weekEvalTable()
                          + " (uuid, week_id, evaluated_at, evaluated_by) VALUES (?, ?, ?, ?)")) {
                        claim.setString(1, cand.uuid());
                        claim.setLong(2, weekId);
                        claim.setLong(3, nowMs);
                        claim.setString(4, self);
                        // INSERT IGNORE reports 0 affected rows when the (uuid, week_id) key
                        // already exists. Only the server that actually inserted the row goes on
                        // to evaluate this candidate.
                        won = claim.executeUpdate() > 0;
                    }
                    if (!won) continue;

                    // For example, 3,600,000 local plus 1,800,000 remote gives 5,400,000. Against
                    // a goal of 7,200,000 that is a shortfall, so notices are queued.
                    long total = cand.localMillis() + remote.getOrDefault(cand.uuid(), 0L);
                    if (total >= goalMillis) continue;

                    // Deterministic id per (player, week, recipient), so the same notice is never
                    // queued twice.
                    String msg = StaffGoalManager.formatNotice(cand.name(), total, goalMillis, weekId);
                    try (PreparedStatement ins = c.prepareStatement(
                            "INSERT IGNORE INTO " + noticeTable()
                          + " (id, recipient, message, created_at) VALUES (?, ?, ?, ?)")) {
                        // Recipients are stored as given. drainNotices matches recipient against
                        // UUID.toString(), so only recipients written in that form are ever
                        // drained.
                        for (String rec : recipients) {
                            // The id has the form "<uuid>:<weekId>:<recipient>". Because the
                            // insert is INSERT IGNORE on this primary key, repeating an evaluation
                            // adds no second row.
                            ins.setString(1, cand.uuid() + ":" + weekId + ":" + rec);
                            ins.setString(2, rec);
                            ins.setString(3, msg);
                            ins.setLong(4, nowMs);
                            ins.addBatch();
                        }
                        ins.executeBatch();
                    }
                }
            } catch (Throwable t) {
                LoggingHandler.sulog.error("[shard] Staff weekly evaluation failed: {}", t.toString());
            } finally { ShardDatabase.release(c); }
        });
    }

    /** Take -- read and delete -- the pending notices addressed to one recipient, oldest first, and
     *  hand the messages to the sink on the executor thread. Nothing is delivered if the read fails. */
    public static void drainNotices(UUID id, Consumer<List<String>> sink) {
        if (!active() || id == null || sink == null) return;
        ShardExecutor.submit(() -> {
            List<String> out = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            Connection c = null;
            try {
                ensureSchema();
                c = ShardDatabase.borrow();
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT id, message FROM " + noticeTable()
                      + " WHERE recipient = ? ORDER BY created_at ASC")) {
                    ps.setString(1, id.toString());
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) { ids.add(rs.getString(1)); out.add(rs.getString(2)); }
                    }
                }
                if (!out.isEmpty()) {
                    // The delete is skipped when nothing was read, which saves a round trip for
                    // the common empty case.
                    try (PreparedStatement del = c.prepareStatement(
                            "DELETE FROM " + noticeTable() + " WHERE id = ?")) {
                        for (String nid : ids) { del.setString(1, nid); del.addBatch(); }
                        del.executeBatch();
                    }
                }
            } catch (Throwable t) {
                LoggingHandler.sulog.error("[shard] Could not drain staff notices for {}: {}", id, t.toString());
                return;
            } finally { ShardDatabase.release(c); }
            // The sink runs on the executor thread, not the server thread. It is called with an
            // empty list when nothing is pending. When the read or delete fails, the return above
            // means it is not called at all.
            sink.accept(out);
        });
    }

    /** Bound the shared weekly tables: week and claim rows older than the retention window, and
     *  notices older than noticeRetainMillis, are deleted. */
    public static void pruneWeekly(long retainWeeks, long noticeRetainMillis) {
        if (!active()) return;
        long curWeek = StaffWeek.weekIdOf(System.currentTimeMillis(), StaffGoalConfig.zone);
        // The cutoff is retainWeeks * 7 below the current week id. For example, retainWeeks 4
        // deletes week and claim rows whose week_id is under curWeek - 28.
        long cutoffWeek = curWeek - retainWeeks * 7L;
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM " + weekTable() + " WHERE week_id < ?")) {
                ps.setLong(1, cutoffWeek);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM " + weekEvalTable() + " WHERE week_id < ?")) {
                ps.setLong(1, cutoffWeek);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM " + noticeTable() + " WHERE created_at < ?")) {
                // For example, noticeRetainMillis 604,800,000 deletes notices created more than
                // seven days before now.
                ps.setLong(1, System.currentTimeMillis() - noticeRetainMillis);
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Staff weekly prune failed: {}", t.toString());
        } finally { ShardDatabase.release(c); }
    }

    // ---- lifecycle + roster poll ----

    /**
     * Poll the shared roster for changes other servers made since we last sync'd, then apply them on
     * the server thread. A grant/promote on server A lands in MySQL, and every other server picks it
     * up here.
     */
    public static void pollRoster() {
        if (!active()) return;
        Connection c = null;
        List<StaffRoster.RosterChange> changes = new ArrayList<>();
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            // The watermark starts at -1, which means not primed. The first poll only primes it
            // and returns, so it applies no changes. From then on, only rows with updated_at above
            // the primed value are read.
            if (rosterWatermark < 0) { primeRosterWatermark(c); return; }   // not primed yet
            String self = ShardConfig.get().serverId;
            long high = rosterWatermark;
            String highUuid = rosterWatermarkUuid;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT uuid, role, name, granted_at, flagged, deleted, updated_at, updated_by FROM "
                  + rosterTable() + " WHERE updated_at > ? OR (updated_at = ? AND uuid > ?)"
                  + " ORDER BY updated_at ASC, uuid ASC LIMIT 200")) {
                ps.setLong(1, rosterWatermark);
                ps.setLong(2, rosterWatermark);
                ps.setString(3, rosterWatermarkUuid);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        high = rs.getLong(7);
                        highUuid = rs.getString(1);
                        // The watermark still advances past this server's own rows (high was
                        // updated above). That keeps them from being fetched again on the next
                        // poll, even though they are not applied here.
                        if (self.equals(rs.getString(8))) continue;   // our own write -- already applied locally
                        changes.add(new StaffRoster.RosterChange(rs.getString(1), rs.getString(2), rs.getString(3),
                                rs.getLong(4), rs.getInt(5) == 1, rs.getInt(6) == 1));
                    }
                }
            }
            // The watermark is only stored after the whole result set has been read. If the query
            // fails, the old watermark is kept and the same rows are fetched again next time.
            rosterWatermark = high;
            rosterWatermarkUuid = highUuid;
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Staff roster poll failed: {}", t.toString());
        } finally { ShardDatabase.release(c); }

        // With no changes, no task is scheduled. If there is no running server, the changes read
        // by this poll are not applied.
        if (changes.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        server.execute(() -> {
            for (StaffRoster.RosterChange ch : changes) {
                UUID id;
                try { id = UUID.fromString(ch.uuid()); }
                catch (IllegalArgumentException e) { continue; }
                // Only a value of exactly 1 counts as a revoke. Any other deleted value is applied
                // as a grant.
                if (ch.deleted()) {
                    StaffRoster.applyRemoteRevoke(id);
                    // A remote revoke also drops this server's time rows for the player.
                    deleteOwnLedger(id);
                } else {
                    StaffRoster.applyRemoteGrant(id, ch.role(), ch.name(), ch.grantedAt(), ch.flagged());
                }
            }
        });
    }

    /**
     * One-time full pull of the shared roster, run at boot after the local import. Every row
     * written by another server is applied as a grant or, when tombstoned, a revoke on the server
     * thread, so changes made before our watermark was primed still reach us.
     */
    private static void pullFullRoster() {
        Connection c = null;
        List<StaffRoster.RosterChange> live = new ArrayList<>();
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            String self = ShardConfig.get().serverId;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT uuid, role, name, granted_at, flagged, updated_by, deleted FROM " + rosterTable());
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Rows last written by this server are skipped; only other servers' rows
                    // are applied.
                    if (self.equals(rs.getString(6))) continue;   // our own row -- already applied
                    live.add(new StaffRoster.RosterChange(rs.getString(1), rs.getString(2), rs.getString(3),
                            rs.getLong(4), rs.getInt(5) == 1, rs.getInt(7) == 1));
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not pull the shared staff roster at boot: {}", t.toString());
            return;
        } finally { ShardDatabase.release(c); }
        if (live.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        server.execute(() -> {
            for (StaffRoster.RosterChange ch : live) {
                // A row with an unparsable uuid is skipped, and the rest of the list is still
                // applied.
                try {
                    UUID id = UUID.fromString(ch.uuid());
                    if (ch.deleted()) { StaffRoster.applyRemoteRevoke(id); deleteOwnLedger(id); }
                    else StaffRoster.applyRemoteGrant(id, ch.role(), ch.name(), ch.grantedAt(), ch.flagged());
                }
                catch (IllegalArgumentException e) { /* malformed uuid row */ }
            }
        });
    }

    /** Prune old tombstones so the roster table can't grow forever under heavy revoke churn. */
    public static void pruneTombstones(long olderThanMillis) {
        if (!active()) return;
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM " + rosterTable() + " WHERE deleted = 1 AND updated_at < ?")) {
                // Only tombstones are removed. A live row is kept however old its updated_at is.
                ps.setLong(1, System.currentTimeMillis() - olderThanMillis);
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Staff tombstone prune failed: {}", t.toString());
        } finally { ShardDatabase.release(c); }
    }

    /** Set the watermark to the current MAX so we only ever sync NEW roster changes after boot. */
    private static void primeRosterWatermark() {
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            primeRosterWatermark(c);
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not prime the staff roster watermark: {}", t.toString());
        } finally { ShardDatabase.release(c); }
    }

    private static void primeRosterWatermark(Connection c) throws SQLException {
        try (Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT COALESCE(MAX(updated_at), 0) FROM " + rosterTable())) {
            // COALESCE turns an empty table into 0. The watermark then counts as primed (not -1),
            // and the next poll reads every row with updated_at above 0.
            rosterWatermark = rs.next() ? rs.getLong(1) : 0;
            rosterWatermarkUuid = "";
        }
    }

    private static void ensureSchema() throws SQLException {
        // Both threads can pass this check at once and run the CREATEs twice. IF NOT EXISTS makes
        // a repeated run harmless.
        if (ready) return;
        ShardDatabase.ensureSchema();
        // The schema is created on its own borrowed connection, separate from the one the caller
        // borrows afterwards.
        Connection c = ShardDatabase.borrow();
        try (Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + rosterTable() + " ("
                + " uuid CHAR(36) NOT NULL PRIMARY KEY,"
                + " role VARCHAR(32) NOT NULL,"
                + " name VARCHAR(32) NULL,"
                + " granted_at BIGINT NOT NULL,"
                + " flagged TINYINT NOT NULL DEFAULT 0,"
                + " deleted TINYINT NOT NULL DEFAULT 0,"
                + " updated_at BIGINT NOT NULL,"
                + " updated_by VARCHAR(64) NOT NULL,"
                + " INDEX idx_sr_updated (updated_at)"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + timeTable() + " ("
                + " uuid CHAR(36) NOT NULL,"
                + " server_id VARCHAR(64) NOT NULL,"
                + " total_millis BIGINT NOT NULL DEFAULT 0,"
                + " sessions INT NOT NULL DEFAULT 0,"
                + " tasks_approved INT NOT NULL DEFAULT 0,"
                + " tasks_completed INT NOT NULL DEFAULT 0,"
                + " last_clock_in BIGINT NOT NULL DEFAULT 0,"
                + " last_clock_out BIGINT NOT NULL DEFAULT 0,"
                + " updated_at BIGINT NOT NULL,"
                + " PRIMARY KEY (uuid, server_id)"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // Per-week rollup, written alongside the lifetime rollup above. The lifetime columns are
            // running totals and carry no date; this table keeps time per week.
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + weekTable() + " ("
                + " uuid CHAR(36) NOT NULL,"
                + " server_id VARCHAR(64) NOT NULL,"
                + " week_id BIGINT NOT NULL,"
                + " millis BIGINT NOT NULL DEFAULT 0,"
                + " updated_at BIGINT NOT NULL,"
                + " PRIMARY KEY (uuid, server_id, week_id),"
                + " INDEX idx_sw_week (week_id)"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // The claim row. One per (player, week) no matter how many servers watch it, which is
            // what stops a shortfall from being announced once per server.
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + weekEvalTable() + " ("
                + " uuid CHAR(36) NOT NULL,"
                + " week_id BIGINT NOT NULL,"
                + " evaluated_at BIGINT NOT NULL,"
                + " evaluated_by VARCHAR(64) NOT NULL,"
                + " PRIMARY KEY (uuid, week_id)"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // Queued goal-shortfall notices, one row per recipient.
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + noticeTable() + " ("
                + " id VARCHAR(120) NOT NULL PRIMARY KEY,"
                + " recipient CHAR(36) NOT NULL,"
                + " message VARCHAR(512) NOT NULL,"
                + " created_at BIGINT NOT NULL,"
                + " INDEX idx_sn_recipient (recipient)"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // This is set only after all five tables were created. If any CREATE throws, the next
            // call retries all of them.
            ready = true;
        } finally { ShardDatabase.release(c); }
    }
}
