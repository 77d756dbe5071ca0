/*
 * Keeps bounty records in a shared SQL database (MySQL dialect) so several servers see the same
 * bounties. Each target's bounty JSON lives in one row keyed by target, and a claimed bounty is
 * soft-deleted rather than removed. Each row is stamped with updated_at and updated_by so other
 * servers can poll for changes through a shared watermark that loadAll also advances. Claims lock
 * the row inside a transaction so only one server can take a bounty, and payouts owed from a claim
 * are written in that same transaction and credited later through ShardEconomy by settlePayout.
 * Database methods borrow a pooled connection and release it in finally, log any failure, and
 * return null, zero, false or an empty result instead of throwing.
 */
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
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

public final class ShardBounties {
    private ShardBounties() {}

    /**
     * Highest updated_at this server has seen. The value -1 means unset, so the next poll only
     * seeds it and reports nothing. It is volatile so every thread reads the latest value.
     */
    private static volatile long watermark = -1;
    /**
     * Becomes true only after all three CREATE TABLE statements succeed, so a failed attempt is
     * retried on the next call.
     */
    private static volatile boolean ready;

    public static boolean active() { return ShardSync.active(); }

    /**
     * Table names are resolved through ShardConfig.table on every call rather than cached.
     */
    private static String table() { return ShardConfig.table("bounty"); }

    private static String migrationTable() { return ShardConfig.table("bounty_migration"); }

    private static String payoutTable() { return ShardConfig.table("bounty_payout"); }

    /**
     * One recipient produced by owedBuilder in claimForPayout. Null entries and entries with an
     * amount of zero or less are skipped.
     */
    public record Payee(String uuid, long amount) {}

    /**
     * A payout row already inserted, with its generated id. Pass that id to settlePayout to credit
     * it.
     */
    public record OwedPayout(long id, String payee, long amount) {}

    /**
     * The claimed bounty JSON together with the payout rows recorded in the same transaction.
     */
    public record ClaimPayoutResult(String json, List<OwedPayout> owed) {}

    /**
     * Returns target to JSON for every row that is not deleted, in the order the result set gives.
     * It also raises the watermark so a later poll skips rows already loaded. If a read fails
     * partway, the entries collected so far are returned and the watermark is left as it was.
     */
    public static Map<String, String> loadAll() {
        Map<String, String> out = new LinkedHashMap<>();
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("SELECT target, data, updated_at FROM " + table() + " WHERE deleted = 0")) {
                // Starts from the current watermark so it never moves backward. For example, a
                // watermark of -1 with rows at 100 and 250 ends at 250.
                long high = watermark;
                while (rs.next()) {
                    out.put(rs.getString(1), rs.getString(2));
                    high = Math.max(high, rs.getLong(3));
                }
                watermark = high;
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not load the shared bounties: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
        return out;
    }

    /**
     * Upsert that also revives a claimed row by resetting deleted to 0. It stamps this server's id
     * so this server's own poll skips the write. Failures are only logged.
     */
    public static void save(String target, String json) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            long now = System.currentTimeMillis();
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + table() + " (target, data, updated_at, updated_by, deleted) VALUES (?, ?, ?, ?, 0) "
                            + "ON DUPLICATE KEY UPDATE data = VALUES(data), updated_at = VALUES(updated_at), updated_by = VALUES(updated_by), deleted = 0")) {
                ps.setString(1, target);
                ps.setString(2, json);
                ps.setLong(3, now);
                ps.setString(4, ShardConfig.get().serverId);
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not save bounty on {}: {}", target, t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Read-modify-write under a row lock. The edit function receives the current JSON, or null
     * when the row is missing or claimed. If edit returns null, nothing is written and null is
     * returned. Otherwise its result is upserted and returned. An error also yields null.
     */
    public static String mutate(String target, UnaryOperator<String> edit) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            // With autocommit off, the FOR UPDATE lock is held until commit or rollback.
            // Concurrent mutate or claim calls on the same target therefore wait their turn.
            c.setAutoCommit(false);
            try {
                String current = null;
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT data, deleted FROM " + table() + " WHERE target = ? FOR UPDATE")) {
                    ps.setString(1, target);
                    try (ResultSet rs = ps.executeQuery()) {
                        // A soft-deleted row counts as absent, so edit sees null for a claimed
                        // bounty.
                        if (rs.next() && rs.getInt(2) == 0) {
                            current = rs.getString(1);
                        }
                    }
                }
                String next = edit.apply(current);
                if (next == null) {
                    c.rollback();
                    return null;
                }
                long now = System.currentTimeMillis();
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO " + table() + " (target, data, updated_at, updated_by, deleted) VALUES (?, ?, ?, ?, 0) "
                                + "ON DUPLICATE KEY UPDATE data = VALUES(data), updated_at = VALUES(updated_at), updated_by = VALUES(updated_by), deleted = 0")) {
                    ps.setString(1, target);
                    ps.setString(2, next);
                    ps.setLong(3, now);
                    ps.setString(4, ShardConfig.get().serverId);
                    ps.executeUpdate();
                }
                c.commit();
                return next;
            } catch (SQLException | RuntimeException e) {
                // Rolls back before rethrowing so the lock is released. The outer catch then logs
                // and returns null.
                try { c.rollback(); } catch (SQLException ignored) {}
                throw e;
            } finally {
                // Restores autocommit before release, because the pooled connection is reused by
                // calls that expect it on.
                try { c.setAutoCommit(true); } catch (SQLException ignored) {}
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not mutate bounty on {}: {}", target, t.toString());
            return null;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Atomically takes a bounty. It locks the row and returns null if the row is missing, already
     * claimed, or rejected by accept. A null accept accepts anything. Otherwise it soft-deletes
     * the row and returns its JSON. When two servers race, the second waits on the lock, then sees
     * deleted = 1 and gets null.
     */
    public static String claim(String target, Predicate<String> accept) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            c.setAutoCommit(false);
            try {
                String json = null;
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT data, deleted FROM " + table() + " WHERE target = ? FOR UPDATE")) {
                    ps.setString(1, target);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next() && rs.getInt(2) == 0) {
                            json = rs.getString(1);
                        }
                    }
                }
                if (json == null) {
                    c.rollback();
                    return null;
                }
                if (accept != null && !accept.test(json)) {
                    c.rollback();
                    return null;
                }
                long now = System.currentTimeMillis();
                try (PreparedStatement ps = c.prepareStatement(
                        "UPDATE " + table() + " SET deleted = 1, updated_at = ?, updated_by = ? WHERE target = ?")) {
                    ps.setLong(1, now);
                    ps.setString(2, ShardConfig.get().serverId);
                    ps.setString(3, target);
                    ps.executeUpdate();
                }
                c.commit();
                return json;
            } catch (SQLException | RuntimeException e) {
                try { c.rollback(); } catch (SQLException ignored) {}
                throw e;
            } finally {
                try { c.setAutoCommit(true); } catch (SQLException ignored) {}
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not claim the bounty on {}: {}", target, t.toString());
            return null;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Same as claim, but also records the payouts owed from the claimed JSON in the same
     * transaction, so a rollback undoes both the claim and the payout rows. Returns null on
     * rejection or error. The returned ids should then be passed to settlePayout.
     */
    public static ClaimPayoutResult claimForPayout(String target, Predicate<String> accept, Function<String, List<Payee>> owedBuilder) {
        Connection c = null;
        try {
            ShardEconomy.ensureReady();
            ensureSchema();
            c = ShardDatabase.borrow();
            c.setAutoCommit(false);
            try {
                String json = null;
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT data, deleted FROM " + table() + " WHERE target = ? FOR UPDATE")) {
                    ps.setString(1, target);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next() && rs.getInt(2) == 0) {
                            json = rs.getString(1);
                        }
                    }
                }
                if (json == null) {
                    c.rollback();
                    return null;
                }
                if (accept != null && !accept.test(json)) {
                    c.rollback();
                    return null;
                }
                long now = System.currentTimeMillis();
                try (PreparedStatement ps = c.prepareStatement(
                        "UPDATE " + table() + " SET deleted = 1, updated_at = ?, updated_by = ? WHERE target = ?")) {
                    ps.setLong(1, now);
                    ps.setString(2, ShardConfig.get().serverId);
                    ps.setString(3, target);
                    ps.executeUpdate();
                }
                // Owed payouts are recorded in the same transaction as the claim, then settled separately.
                List<Payee> payees = owedBuilder == null ? List.of() : owedBuilder.apply(json);
                List<OwedPayout> owed = new ArrayList<>();
                if (payees != null) {
                    for (Payee pay : payees) {
                        // Skips null entries and non-positive amounts, so they never get a payout
                        // row.
                        if (pay == null || pay.amount() <= 0L) {
                            continue;
                        }
                        try (PreparedStatement ps = c.prepareStatement(
                                "INSERT INTO " + payoutTable() + " (payee, amount, reason, settled, created_at, created_by) "
                                        + "VALUES (?, ?, ?, 0, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
                            ps.setString(1, pay.uuid());
                            ps.setLong(2, pay.amount());
                            ps.setString(3, "bounty");
                            ps.setLong(4, now);
                            ps.setString(5, ShardConfig.get().serverId);
                            ps.executeUpdate();
                            // A payee is listed in owed only if a generated key comes back. An
                            // unlisted row is still inserted unsettled, and settlePendingFor or
                            // settleAllPending can pay it later.
                            try (ResultSet gk = ps.getGeneratedKeys()) {
                                if (gk.next()) {
                                    owed.add(new OwedPayout(gk.getLong(1), pay.uuid(), pay.amount()));
                                }
                            }
                        }
                    }
                }
                c.commit();
                return new ClaimPayoutResult(json, owed);
            } catch (SQLException | RuntimeException e) {
                try { c.rollback(); } catch (SQLException ignored) {}
                throw e;
            } finally {
                try { c.setAutoCommit(true); } catch (SQLException ignored) {}
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not claim bounty payout on {}: {}", target, t.toString());
            return null;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Credits one unsettled payout. It locks the row, passes the same connection to
     * ShardEconomy.creditOn so the credit can share the transaction, marks the row settled, and
     * commits. Returns the amount credited, or 0 if the row is missing, already settled, or an
     * error occurs. A concurrent settle of the same id waits on the lock, then finds settled = 1
     * and returns 0.
     */
    public static long settlePayout(long id, long startingBalance) {
        Connection c = null;
        try {
            ShardEconomy.ensureReady();
            ensureSchema();
            c = ShardDatabase.borrow();
            c.setAutoCommit(false);
            try {
                String payee = null;
                long amount = 0L;
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT payee, amount FROM " + payoutTable() + " WHERE id = ? AND settled = 0 FOR UPDATE")) {
                    ps.setLong(1, id);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            payee = rs.getString(1);
                            amount = rs.getLong(2);
                        }
                    }
                }
                // Reached when the id does not exist or another call already settled it.
                if (payee == null) {
                    c.rollback();
                    return 0L;
                }
                // A malformed payee string makes UUID.fromString throw. The transaction then rolls
                // back and the method returns 0.
                ShardEconomy.creditOn(c, UUID.fromString(payee), amount, startingBalance);
                try (PreparedStatement ps = c.prepareStatement(
                        "UPDATE " + payoutTable() + " SET settled = 1, settled_at = ? WHERE id = ?")) {
                    ps.setLong(1, System.currentTimeMillis());
                    ps.setLong(2, id);
                    ps.executeUpdate();
                }
                c.commit();
                // Runs only after commit, so the cached balance reflects a credit that is durable.
                ShardEconomy.syncCacheIfPresent(UUID.fromString(payee), startingBalance);
                return amount;
            } catch (SQLException | RuntimeException e) {
                try { c.rollback(); } catch (SQLException ignored) {}
                throw e;
            } finally {
                try { c.setAutoCommit(true); } catch (SQLException ignored) {}
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not settle owed bounty payout {}: {}", id, t.toString());
            return 0L;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Lists this payee's unsettled ids on one connection and releases it. It then settles each id
     * in its own transaction through settlePayout. Returns the sum actually credited. Ids settled
     * meanwhile by another server add 0. If listing fails, the result is 0.
     */
    public static long settlePendingFor(UUID payee, long startingBalance) {
        List<Long> ids = new ArrayList<>();
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id FROM " + payoutTable() + " WHERE payee = ? AND settled = 0")) {
                ps.setString(1, payee.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        ids.add(rs.getLong(1));
                    }
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not list owed bounty payouts for {}: {}", payee, t.toString());
        } finally {
            ShardDatabase.release(c);
        }
        long total = 0L;
        for (long id : ids) {
            total += settlePayout(id, startingBalance);
        }
        return total;
    }

    /**
     * Records the amount as an owed refund row before trying to credit it. If settling fails, the
     * row stays unsettled for a later sweep. An amount of zero or less returns true with no write.
     * Example: an amount of 50 records a row, settlePayout returns 50, and the result is true. It
     * returns false if recording fails or settling credits nothing.
     */
    public static boolean payDurable(UUID payee, long amount, long startingBalance) {
        if (amount <= 0L) {
            return true;
        }
        long id = recordOwed(payee, amount, "refund");
        if (id < 0L) {
            return false;
        }
        return settlePayout(id, startingBalance) > 0L;
    }

    /**
     * Inserts an unsettled payout row and returns its generated id, or -1 when no key comes back
     * or the insert fails.
     */
    private static long recordOwed(UUID payee, long amount, String reason) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + payoutTable() + " (payee, amount, reason, settled, created_at, created_by) "
                            + "VALUES (?, ?, ?, 0, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, payee.toString());
                ps.setLong(2, amount);
                ps.setString(3, reason);
                ps.setLong(4, System.currentTimeMillis());
                ps.setString(5, ShardConfig.get().serverId);
                ps.executeUpdate();
                try (ResultSet gk = ps.getGeneratedKeys()) {
                    if (gk.next()) {
                        return gk.getLong(1);
                    }
                }
            }
            return -1L;
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not record an owed bounty payout for {}: {}", payee, t.toString());
            return -1L;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Settles at most the 1000 oldest unsettled payouts, each in its own transaction. It logs a
     * summary only when at least one payout credited something. Example: with three ids where one
     * was already settled elsewhere, count is 2.
     */
    public static void settleAllPending(long startingBalance) {
        List<Long> ids = new ArrayList<>();
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("SELECT id FROM " + payoutTable() + " WHERE settled = 0 ORDER BY id ASC LIMIT 1000")) {
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not list outstanding bounty payouts: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
        long settled = 0L;
        int count = 0;
        for (long id : ids) {
            long got = settlePayout(id, startingBalance);
            if (got > 0L) {
                settled += got;
                count++;
            }
        }
        if (count > 0) {
            LoggingHandler.sulog.warn("[shard] Settled {} outstanding bounty payout(s) totalling {} on startup.", count, settled);
        }
    }

    /**
     * A change made by another server. A null json means the bounty was claimed.
     */
    public record Change(String target, String json) {}

    /**
     * Returns rows changed by other servers since the watermark, one page at a time. A failure
     * leaves the watermark unchanged, so rows already read are read again on the next call.
     */
    public static List<Change> poll() {
        List<Change> out = new ArrayList<>();
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            // First poll only seeds the watermark from the newest row, reporting nothing.
            if (watermark < 0) {
                try (Statement s = c.createStatement();
                     ResultSet rs = s.executeQuery("SELECT COALESCE(MAX(updated_at), 0) FROM " + table())) {
                    // COALESCE turns an empty table into 0 rather than -1. The next poll then
                    // reports every row.
                    watermark = rs.next() ? rs.getLong(1) : 0L;
                }
                return out;
            }
            String self = ShardConfig.get().serverId;
            long high = watermark;
            // The inner query finds the first 200 updated_at values after the watermark, and the
            // outer query takes every row up to the largest of them. Rows sharing the boundary
            // timestamp therefore arrive together and none are skipped when the watermark moves
            // past it. Example: with a watermark of 1000, the 200th newer row at 1500 and three
            // more also at 1500, poll returns 203 rows and the watermark becomes 1500. With no
            // newer rows, MAX is NULL and nothing matches.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT target, data, deleted, updated_at, updated_by FROM " + table() + " WHERE updated_at > ? "
                            + "AND updated_at <= (SELECT MAX(updated_at) FROM (SELECT updated_at FROM " + table()
                            + " WHERE updated_at > ? ORDER BY updated_at ASC LIMIT 200) page) ORDER BY updated_at ASC")) {
                ps.setLong(1, high);
                ps.setLong(2, high);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // The watermark advances over this server's own rows too, so they are not
                        // read again next time.
                        high = Math.max(high, rs.getLong(4));
                        if (self.equals(rs.getString(5))) {
                            continue;
                        }
                        // A deleted flag of 1 is reported as null JSON, meaning the bounty was
                        // removed.
                        out.add(new Change(rs.getString(1), rs.getInt(3) == 1 ? null : rs.getString(2)));
                    }
                }
            }
            watermark = high;
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Bounty poll failed: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
        return out;
    }

    /**
     * Copies this server's local bounties into the shared table one time only. Targets already
     * present are left untouched. The migration marker and the inserts share one transaction, so a
     * failure rolls back the marker and the import is retried next time. Returns the number of
     * rows newly inserted.
     */
    public static int importLocal(Map<String, String> local) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            c.setAutoCommit(false);
            try {
                // The migration row marks this server as imported, so the import runs only once.
                boolean first;
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT IGNORE INTO " + migrationTable() + " (server_id, kind, done_at) VALUES (?, 'bounty', ?)")) {
                    ps.setString(1, ShardConfig.get().serverId);
                    ps.setLong(2, System.currentTimeMillis());
                    // INSERT IGNORE reports 0 affected rows when the marker for this server and
                    // kind already exists.
                    first = ps.executeUpdate() > 0;
                }
                if (!first) {
                    c.rollback();
                    return 0;
                }

                int imported = 0;
                if (!local.isEmpty()) {
                    long now = System.currentTimeMillis();
                    try (PreparedStatement ps = c.prepareStatement(
                            "INSERT IGNORE INTO " + table() + " (target, data, updated_at, updated_by, deleted) VALUES (?, ?, ?, ?, 0)")) {
                        for (Map.Entry<String, String> e : local.entrySet()) {
                            ps.setString(1, e.getKey());
                            ps.setString(2, e.getValue());
                            ps.setLong(3, now);
                            ps.setString(4, ShardConfig.get().serverId);
                            ps.addBatch();
                        }
                        // Counts only batch entries that report an inserted row. Targets that
                        // already existed report 0.
                        for (int r : ps.executeBatch()) {
                            if (r > 0) {
                                imported++;
                            }
                        }
                    }
                }
                c.commit();
                if (imported > 0) {
                    LoggingHandler.sulog.warn("[shard] Carried {} local bounty(ies) into the shared table. "
                            + "Bounties already there were left alone. This should only report a number once, ever, on the first boot this server runs against this database.", imported);
                }
                return imported;
            } catch (SQLException | RuntimeException e) {
                try { c.rollback(); } catch (SQLException ignored) {}
                throw e;
            } finally {
                try { c.setAutoCommit(true); } catch (SQLException ignored) {}
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not carry local bounties over: {}", t.toString());
            return 0;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Hard-deletes claimed rows last updated before now minus olderThanMillis. Newer claimed rows
     * stay, so polls can still report the removal.
     */
    public static void pruneClaimed(long olderThanMillis) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM " + table() + " WHERE deleted = 1 AND updated_at < ?")) {
                ps.setLong(1, System.currentTimeMillis() - olderThanMillis);
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not prune claimed bounties: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Deletes only settled payouts older than the cutoff. Unsettled rows and rows with a NULL
     * settled_at never match.
     */
    public static void prunePayouts(long olderThanMillis) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM " + payoutTable() + " WHERE settled = 1 AND settled_at < ?")) {
                ps.setLong(1, System.currentTimeMillis() - olderThanMillis);
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not prune settled bounty payouts: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Creates the three tables on first use and throws SQLException to the caller, which logs it.
     * It calls ShardDatabase.ensureSchema first and uses a separate borrowed connection.
     */
    private static void ensureSchema() throws SQLException {
        if (ready) {
            return;
        }
        ShardDatabase.ensureSchema();
        Connection c = ShardDatabase.borrow();
        try (Statement s = c.createStatement()) {
            // The target and payee CHAR(36) columns hold UUID strings. idx_updated serves poll's
            // range scan, and idx_payee_settled serves settlePendingFor.
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + table() + " ("
                    + "  target CHAR(36) NOT NULL PRIMARY KEY,"
                    + "  data MEDIUMTEXT NOT NULL,"
                    + "  updated_at BIGINT NOT NULL,"
                    + "  updated_by VARCHAR(64) NOT NULL,"
                    + "  deleted TINYINT NOT NULL DEFAULT 0,"
                    + "  INDEX idx_updated (updated_at)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + migrationTable() + " ("
                    + "  server_id VARCHAR(64) NOT NULL,"
                    + "  kind VARCHAR(32) NOT NULL,"
                    + "  done_at BIGINT NOT NULL,"
                    + "  PRIMARY KEY (server_id, kind)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + payoutTable() + " ("
                    + "  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + "  payee CHAR(36) NOT NULL,"
                    + "  amount BIGINT NOT NULL,"
                    + "  reason VARCHAR(32) NOT NULL,"
                    + "  settled TINYINT NOT NULL DEFAULT 0,"
                    + "  created_at BIGINT NOT NULL,"
                    + "  settled_at BIGINT NULL,"
                    + "  created_by VARCHAR(64) NOT NULL,"
                    + "  INDEX idx_payee_settled (payee, settled),"
                    + "  INDEX idx_settled (settled)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            ready = true;
        } finally {
            ShardDatabase.release(c);
        }
    }
}
