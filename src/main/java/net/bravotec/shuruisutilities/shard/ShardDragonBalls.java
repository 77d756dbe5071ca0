package net.bravotec.shuruisutilities.shard;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Cluster-wide dragon-ball state shared across shards through MariaDB: each ball's identity, location and
 * active/collected state, plus a meta table of one-time claims. One table pair per configured table prefix. This is
 * the data layer only.
 */
public final class ShardDragonBalls {

    /**
     * Separate from the vault-table flag. Set only after the ball tables and the migration
     * succeed.
     */
    private static boolean schemaReady;

    private ShardDragonBalls() {
    }

    /**
     * A cluster row. {@code pos} is the packed block position; {@code star} the ball's star; {@code dim} the dimension
     * id; {@code deleted} marks a collected/removed ball; {@code updatedAt} a millisecond stamp.
     * {@code (setid, star, dim)} names a single ball.
     */
    public record Row(String set, long pos, int star, String dim, boolean deleted, long updatedAt) {
    }

    /** A poll result: the remote rows newer than the watermark, and the freshest updated_at seen (the next watermark). */
    public record Poll(List<Row> rows, long maxAt) {
    }

    private static String table() {
        return ShardConfig.table("dragonballs");
    }

    private static String metaTable() {
        return ShardConfig.table("dragonball_meta");
    }

    /**
     * Ball-set DDL, run once. An older table keyed on {@code pos} is migrated in place; a fresh install creates the
     * {@code (setid, star, dim)} identity directly.
     */
    public static void ensureSchema() throws SQLException {
        if (schemaReady) return;
        // The vault and presence tables are set up before the ball tables.
        ShardDatabase.ensureSchema();
        Connection c = ShardDatabase.borrow();
        try (Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + table()
                    + " ("
                    + "  setid VARCHAR(64) NOT NULL,"
                    + "  pos BIGINT NOT NULL,"
                    + "  star INT NOT NULL,"
                    + "  dim VARCHAR(190) NOT NULL,"
                    + "  deleted TINYINT NOT NULL DEFAULT 0,"
                    + "  updated_at BIGINT NOT NULL,"
                    + "  updated_by VARCHAR(64) NOT NULL,"
                    + "  PRIMARY KEY (setid, star, dim),"
                    + "  INDEX idx_dball_updated (updated_at)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // global key/value bookkeeping: one-time claims and adoption records.
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + metaTable()
                    + " ("
                    + "  mkey VARCHAR(190) NOT NULL PRIMARY KEY,"
                    + "  mval VARCHAR(190) NULL,"
                    + "  owner VARCHAR(64) NULL,"
                    + "  updated_at BIGINT NOT NULL"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // Runs after CREATE IF NOT EXISTS, so a freshly created table already has the new key
            // and the check finds no primary key on pos.
            migrateToStarIdentity(c);
            schemaReady = true;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Move an old table (PK on {@code pos}) to the {@code (setid, star, dim)} identity in place. Where the same ball has
     * several rows, the oldest is kept and the later duplicates are dropped so the new key can't collide. No-op on an
     * already-migrated table.
     */
    private static void migrateToStarIdentity(Connection c) throws SQLException {
        boolean oldKey;
        try (PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM information_schema.STATISTICS"
                + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? AND INDEX_NAME = 'PRIMARY'"
                + " AND COLUMN_NAME = 'pos'")) {
            ps.setString(1, table());
            try (ResultSet rs = ps.executeQuery()) {
                oldKey = rs.next() && rs.getInt(1) > 0;
            }
        }
        if (!oldKey) return;
        try (Statement s = c.createStatement()) {
            // This delete must run before the key change, because ADD PRIMARY KEY fails while two
            // rows share (setid, star, dim). A row is deleted when a same-identity row is older,
            // or equally old with a smaller pos. Since pos was unique under the old key, exactly
            // one row per identity survives. Example: rows stamped 100, 100 and 200 with pos 5, 9
            // and 3 keep only the pos-5 row.
            int collapsed = s.executeUpdate("DELETE t1 FROM " + table() + " t1 JOIN " + table() + " t2"
                    + "   ON t1.setid = t2.setid AND t1.star = t2.star AND t1.dim = t2.dim"
                    + " WHERE t1.updated_at > t2.updated_at"
                    + "    OR (t1.updated_at = t2.updated_at AND t1.pos > t2.pos)");
            s.executeUpdate("ALTER TABLE " + table() + " DROP PRIMARY KEY, ADD PRIMARY KEY (setid, star, dim)");
            LoggingHandler.sulog.warn("[shard] Dragon ball table migrated to (setid, star, dim) identity;"
                    + " collapsed {} duplicate stacked row(s) to their oldest original.", collapsed);
        }
    }

    /** Read every row. */
    public static List<Row> readAll() throws SQLException {
        List<Row> out = new ArrayList<>();
        Connection c = ShardDatabase.borrow();
        try (Statement s = c.createStatement();
                ResultSet rs = s.executeQuery(
                        "SELECT setid, pos, star, dim, deleted, updated_at FROM " + table())) {
            while (rs.next()) {
                // Deleted markers and this shard's own rows are included; nothing is filtered
                // here.
                out.add(new Row(rs.getString(1), rs.getLong(2), rs.getInt(3), rs.getString(4),
                        rs.getInt(5) != 0, rs.getLong(6)));
            }
        } finally {
            ShardDatabase.release(c);
        }
        return out;
    }

    /**
     * Rows updated after {@code watermark}, excluding this shard's own writes. Updated_at-ordered, a page of 1000 plus
     * any further rows sharing the page's last stamp.
     */
    public static Poll pollSince(long watermark, String self) throws SQLException {
        List<Row> rows = new ArrayList<>();
        // Starts at the watermark, so an empty result hands it back unchanged.
        long maxAt = watermark;
        Connection c = ShardDatabase.borrow();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT setid, pos, star, dim, deleted, updated_at, updated_by FROM " + table()
                        + " WHERE updated_at > ? ORDER BY updated_at ASC LIMIT 1000")) {
            ps.setLong(1, watermark);
            int read = 0;
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    read++;
                    long at = rs.getLong(6);
                    // The watermark advances over this shard's own rows too, so the next poll does
                    // not read them again.
                    maxAt = Math.max(maxAt, at);
                    if (self.equals(rs.getString(7))) continue; // our own write
                    rows.add(new Row(rs.getString(1), rs.getLong(2), rs.getInt(3), rs.getString(4),
                            rs.getInt(5) != 0, at));
                }
            }
            if (read == 1000) {
                // A full page may have cut off rows sharing the last stamp; read that stamp whole so
                // the next poll, which starts after it, misses none of them.
                final long last = maxAt;
                rows.removeIf(r -> r.updatedAt() == last);
                try (PreparedStatement same = c.prepareStatement(
                        "SELECT setid, pos, star, dim, deleted, updated_at, updated_by FROM " + table()
                                + " WHERE updated_at = ?")) {
                    same.setLong(1, last);
                    try (ResultSet rs = same.executeQuery()) {
                        while (rs.next()) {
                            if (self.equals(rs.getString(7))) continue; // our own write
                            rows.add(new Row(rs.getString(1), rs.getLong(2), rs.getInt(3), rs.getString(4),
                                    rs.getInt(5) != 0, last));
                        }
                    }
                }
            }
        } finally {
            ShardDatabase.release(c);
        }
        return new Poll(rows, maxAt);
    }

    /**
     * Upsert rows, stamped with {@code now}. The conflict update applies a row only when the incoming stamp is newer
     * than the stored one, so a stale write can't overwrite fresher state.
     */
    public static void upsert(List<Row> rows, long now, String self) throws SQLException {
        if (rows.isEmpty()) return;
        Connection c = ShardDatabase.borrow();
        // Assignments apply left to right, and later ones see earlier results, so updated_at must
        // be assigned last. If it came first, the other IFs would compare it with itself and never
        // fire. Ties keep the stored row. Example: stored 1500 with incoming 1500 changes nothing,
        // while incoming 1600 replaces pos, deleted and updated_by.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO " + table() + " (setid, pos, star, dim, deleted, updated_at, updated_by)"
                        + " VALUES (?,?,?,?,?,?,?) "
                        + "ON DUPLICATE KEY UPDATE"
                        + "   pos        = IF(VALUES(updated_at) > updated_at, VALUES(pos),        pos),"
                        + "   deleted    = IF(VALUES(updated_at) > updated_at, VALUES(deleted),    deleted),"
                        + "   updated_by = IF(VALUES(updated_at) > updated_at, VALUES(updated_by), updated_by),"
                        + "   updated_at = IF(VALUES(updated_at) > updated_at, VALUES(updated_at), updated_at)")) {
            for (Row row : rows) {
                ps.setString(1, row.set());
                ps.setLong(2, row.pos());
                ps.setInt(3, row.star());
                ps.setString(4, row.dim());
                ps.setInt(5, row.deleted() ? 1 : 0);
                // Every row in the batch gets the same stamp, now; the row's own updatedAt is not
                // written.
                ps.setLong(6, now);
                ps.setString(7, self);
                ps.addBatch();
            }
            ps.executeBatch();
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Drop deleted markers older than {@code ttlMillis} (by {@code updated_at}). Live rows are never expired.
     */
    public static void prune(long ttlMillis) throws SQLException {
        Connection c = ShardDatabase.borrow();
        try (PreparedStatement ps =
                c.prepareStatement("DELETE FROM " + table() + " WHERE deleted = 1 AND updated_at < ?")) {
            // Cutoff example: ttl 60000 at clock 1,000,000 deletes markers stamped before 940,000.
            // Deletion markers are how pollSince tells other shards a ball is gone, so a shard
            // that has not polled within the ttl never sees that deletion.
            ps.setLong(1, System.currentTimeMillis() - ttlMillis);
            ps.executeUpdate();
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Claim the once-per-set reconcile scatter. The atomic INSERT-IGNORE lets only the first caller win; later calls
     * see it taken. True iff this call claimed it.
     */
    public static boolean claimReconcileScatter(String set, String self) throws SQLException {
        Connection c = ShardDatabase.borrow();
        try (PreparedStatement ps = c.prepareStatement("INSERT IGNORE INTO " + metaTable()
                + " (mkey, mval, owner, updated_at) VALUES (?,?,?,?)")) {
            ps.setString(1, "reconciled|" + set);
            ps.setString(2, "done");
            ps.setString(3, self);
            ps.setLong(4, System.currentTimeMillis());
            // INSERT IGNORE reports 0 affected rows when the key already exists, so only one
            // caller across the cluster gets true. The key must stay identical to the one
            // isReconciled reads.
            return ps.executeUpdate() > 0;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Whether {@code set}'s reconcile scatter has already been claimed (read-only view of the claim).
     */
    public static boolean isReconciled(String set) throws SQLException {
        Connection c = ShardDatabase.borrow();
        try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM " + metaTable() + " WHERE mkey = ?")) {
            ps.setString(1, "reconciled|" + set);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Record that shard {@code self} adopted {@code set}, as a global meta row keyed {@code adopted|<set>|<shard>}.
     * Written once; a repeat adopt is a no-op. True iff this call inserted the row.
     */
    public static boolean markAdopted(String set, String self) throws SQLException {
        Connection c = ShardDatabase.borrow();
        try (PreparedStatement ps = c.prepareStatement("INSERT IGNORE INTO " + metaTable()
                + " (mkey, mval, owner, updated_at) VALUES (?,?,?,?)")) {
            // The shard id is part of the key, so each shard keeps its own adoption row for the
            // same set. adoptedSets parses this exact layout.
            ps.setString(1, "adopted|" + set + "|" + self);
            ps.setString(2, "yes");
            ps.setString(3, self);
            ps.setLong(4, System.currentTimeMillis());
            return ps.executeUpdate() > 0;
        } finally {
            ShardDatabase.release(c);
        }
    }

    // ---- One-shot claims (global meta; atomic INSERT-IGNORE) ----

    /**
     * Claim the one-shot for {@code epoch}. True iff this call claimed it.
     */
    public static boolean claimOneShot(String epoch, String self) throws SQLException {
        return insertMeta("oneshot|" + epoch, self);
    }

    /**
     * Whether the one-shot for {@code epoch} was already claimed.
     */
    public static boolean oneShotClaimed(String epoch) throws SQLException {
        return metaExists("oneshot|" + epoch);
    }

    /**
     * Claim the one-shot scatter for one {@code (epoch, set)} pair. False iff already claimed.
     */
    public static boolean claimOneShotScatter(String epoch, String set, String self) throws SQLException {
        return insertMeta("oneshot_scatter|" + epoch + "|" + set, self);
    }

    /**
     * Per-(epoch, set, shard) one-shot wipe record, so each shard wipes a set at most once per epoch.
     */
    public static boolean markOneShotWiped(String epoch, String set, String self) throws SQLException {
        // With self in the key, every shard can claim its own wipe; the epoch keeps claims from
        // earlier epochs from blocking.
        return insertMeta("oneshot_wiped|" + epoch + "|" + set + "|" + self, self);
    }

    /**
     * Per-player record for {@code epoch}, so each player is handled at most once per epoch.
     */
    public static boolean markPlayerConfiscated(String epoch, String playerUuid) throws SQLException {
        // The owner here is the player, not a shard.
        return insertMeta("confiscated|" + epoch + "|" + playerUuid, playerUuid);
    }

    /**
     * Delete all ball rows, cluster-wide.
     */
    public static void wipeAllRecords() throws SQLException {
        Connection c = ShardDatabase.borrow();
        try (Statement s = c.createStatement()) {
            // Rows are removed outright, not marked deleted, so pollSince reports nothing to other
            // shards for them.
            s.executeUpdate("DELETE FROM " + table());
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Atomic claim: INSERT-IGNORE {@code key}; true only when THIS call inserted the row (affected==1) — the winner alone acts.
     */
    private static boolean insertMeta(String key, String owner) throws SQLException {
        Connection c = ShardDatabase.borrow();
        try (PreparedStatement ps = c.prepareStatement("INSERT IGNORE INTO " + metaTable()
                + " (mkey, mval, owner, updated_at) VALUES (?,?,?,?)")) {
            ps.setString(1, key);
            ps.setString(2, "done");
            ps.setString(3, owner);
            ps.setLong(4, System.currentTimeMillis());
            return ps.executeUpdate() > 0;
        } finally {
            ShardDatabase.release(c);
        }
    }

    private static boolean metaExists(String key) throws SQLException {
        Connection c = ShardDatabase.borrow();
        try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM " + metaTable() + " WHERE mkey = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Sets shard {@code self} has adopted, parsed from its own {@code adopted|<set>|<shard>} meta rows.
     */
    public static Set<String> adoptedSets(String self) throws SQLException {
        Set<String> out = new HashSet<>();
        String prefix = "adopted|";
        String suffix = "|" + self;
        Connection c = ShardDatabase.borrow();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT mkey FROM " + metaTable() + " WHERE mkey LIKE ? AND owner = ?")) {
            // The LIKE pattern and owner filter narrow the scan. LIKE treats % and _ in self as
            // wildcards, so the prefix and suffix check below is what decides a match.
            ps.setString(1, "adopted|%|" + self);
            ps.setString(2, self);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String mkey = rs.getString(1);
                    if (mkey != null && mkey.startsWith(prefix) && mkey.endsWith(suffix)) {
                        // Only the outer prefix and suffix are cut, so a set name containing |
                        // survives intact: "adopted|a|b|s1" for shard "s1" yields "a|b".
                        out.add(mkey.substring(prefix.length(), mkey.length() - suffix.length()));
                    }
                }
            }
        } finally {
            ShardDatabase.release(c);
        }
        return out;
    }
}
