package net.bravotec.shuruisutilities.shard;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * A shared offline mailbox: one MySQL table keyed by the recipient's UUID, so mail left on any
 * server can be claimed and delivered by whichever server the recipient logs in to.
 *
 * <p>Claiming is a two step. A claim stamps rows {@code claimed = 1} with the claiming server and
 * {@code claimed_at}, but keeps them; {@link #markDelivered} stamps {@code delivered_at} once the
 * messages have been handed over. {@link #sweepUndelivered} re-opens claims that were never
 * delivered, and {@link #pruneClaimed} deletes delivered rows once they are old enough.
 *
 * <p>Existing local mail is carried into the table by {@link #importLocal}. A server that has
 * already imported is remembered in a marker table, and {@code INSERT IGNORE} against a unique
 * {@code import_key} keeps a message from being inserted twice.
 */
public final class ShardMail {

    /**
     * Set only after every schema statement below has succeeded, so a failed setup is retried on
     * the next call. Two threads may both run the setup, which the IF NOT EXISTS statements
     * tolerate.
     */
    private static volatile boolean ready;

    private ShardMail() {
        } // no instances

    public static boolean active() {
        return ShardSync.active();
    }

    private static String table() {
        return ShardConfig.table("mail");
    }

    private static String markerTable() {
        return ShardConfig.table("mail_import");
    }

    /**
     * One mail row. recipientUuid is copied from the caller's argument rather than read back,
     * since every query here already filters on it.
     */
    public record MailRow(
        long id,
        String recipientUuid,
        String senderUuid,
        String senderName,
        String message,
        long sentAt) {
    }

    /**
     * Posts an unclaimed message for a player, stamped with this server as its origin.
     */
    public static void send(
        String recipientUuid, String senderUuid, String senderName,
        String message, long sentAt) {
        // ensureSchema runs before the borrow, so if it throws, c is still null when the finally
        // block releases it.
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            // Starts the row unclaimed with no claimed_by, claimed_at or import_key, so it counts
            // as unread at once.
            try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO " + table()
                + " (recipient, sender_uuid, sender_name, message, sent_at, origin_server, claimed)"
                + " VALUES (?, ?, ?, ?, ?, ?, 0)")) {
                ps.setString(1, recipientUuid);
                ps.setString(2, senderUuid);
                ps.setString(3, senderName);
                ps.setString(4, message);
                ps.setLong(5, sentAt);
                ps.setString(6, ShardConfig.get().serverId);
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error(
                "[shard] Could not post mail to {}: {}", recipientUuid, t.toString()
            );
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * How many unread messages a player has, from a single count that returns no message
     * bodies. Returns 0 on failure.
     */
    public static int unreadCount(String recipientUuid) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                "SELECT COUNT(*) FROM " + table() + " WHERE recipient = ? AND claimed = 0")) {
                ps.setString(1, recipientUuid);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn(
                "[shard] Could not count mail for {}: {}", recipientUuid, t.toString()
            );
            return 0;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Reads a player's unread messages without claiming them, oldest first.
     */
    public static List < MailRow > unread(String recipientUuid) {
        List < MailRow > out = new ArrayList <> ();
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                "SELECT id, sender_uuid, sender_name, message, sent_at"
                + " FROM " + table()
                + " WHERE recipient = ? AND claimed = 0"
                + " ORDER BY sent_at ASC, id ASC")) {
                ps.setString(1, recipientUuid);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(new MailRow(
                            rs.getLong(1), recipientUuid,
                            rs.getString(2), rs.getString(3),
                            rs.getString(4), rs.getLong(5)
                        ));
                    }
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn(
                "[shard] Could not read mail for {}: {}", recipientUuid, t.toString()
            );
        } finally {
            ShardDatabase.release(c);
        }
        return out;
    }

    public record NewMail(long highestId, List < String > recipients) {
    }

    /**
     * Looks at up to 500 rows written after {@code sinceId}: returns the highest id seen and the
     * recipients of those rows that are still unclaimed.
     */
    public static NewMail pollNew(long sinceId) {
        List < String > recipients = new ArrayList <> ();
        long highest = sinceId;
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                "SELECT id, recipient, claimed FROM " + table()
                + " WHERE id > ? ORDER BY id ASC LIMIT 500")) {
                ps.setLong(1, sinceId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Advances past claimed rows too, so the next poll does not look at them
                        // again.
                        highest = Math.max(highest, rs.getLong(1));
                        if (rs.getInt(3) == 0)
                            recipients.add(rs.getString(2));
                    }
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn(
                "[shard] Could not poll for new mail: {}", t.toString()
            );
        } finally {
            ShardDatabase.release(c);
        }
        return new NewMail(highest, recipients);
    }

    /** The largest message id, or 0 when the table is empty or cannot be read. */
    public static long maxId() {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (Statement s = c.createStatement();
                    ResultSet rs = s.executeQuery(
                        "SELECT COALESCE(MAX(id), 0) FROM " + table())) {
                return rs.next() ? rs.getLong(1) : 0L;
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn(
                "[shard] Could not read the mail high water id: {}", t.toString()
            );
            return 0L;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Claims one message, oldest first, and returns it, or null when there is none. The row is
     * stamped claimed but kept.
     */
    public static MailRow claimOne(String recipientUuid) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            // The select and the update must share one transaction so the FOR UPDATE row lock
            // holds until the claim commits.
            c.setAutoCommit(false);
            try {
                MailRow found = null;
                try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id, sender_uuid, sender_name, message, sent_at"
                    + " FROM " + table()
                    + " WHERE recipient = ? AND claimed = 0"
                    + " ORDER BY sent_at ASC, id ASC LIMIT 1"
                    + " FOR UPDATE")) {
                    ps.setString(1, recipientUuid);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            found = new MailRow(
                                rs.getLong(1), recipientUuid,
                                rs.getString(2), rs.getString(3),
                                rs.getString(4), rs.getLong(5)
                            );
                        }
                    }
                }
                if (found == null) {
                    // Ends the transaction even when nothing was found, so no lock or open
                    // transaction is left on the connection.
                    c.rollback();
                    return null;
                }
                markClaimed(c, List.of(found.id()));
                c.commit();
                return found;
            } catch (SQLException | RuntimeException e) {
                try {
                    c.rollback();
                } catch (SQLException ignored) {
                }
                throw e;
            } finally {
                try {
                    // Restores autocommit before the connection goes back to the pool, so the next
                    // borrower does not inherit a manual transaction.
                    c.setAutoCommit(true);
                } catch (SQLException ignored) {
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error(
                "[shard] Could not claim a mail for {}: {}", recipientUuid, t.toString()
            );
            return null;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Claims every unread message for a player, oldest first, and returns them. The rows are
     * stamped claimed but kept; on a failed claim the returned list is empty.
     */
    public static List < MailRow > claimAll(String recipientUuid) {
        List < MailRow > out = new ArrayList <> ();
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            c.setAutoCommit(false);
            try {
                List < Long > ids = new ArrayList <> ();
                try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id, sender_uuid, sender_name, message, sent_at"
                    + " FROM " + table()
                    + " WHERE recipient = ? AND claimed = 0"
                    + " ORDER BY sent_at ASC, id ASC"
                    + " FOR UPDATE")) {
                    ps.setString(1, recipientUuid);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            out.add(new MailRow(
                                rs.getLong(1), recipientUuid,
                                rs.getString(2), rs.getString(3),
                                rs.getString(4), rs.getLong(5)
                            ));
                            ids.add(rs.getLong(1));
                        }
                    }
                }
                if (ids.isEmpty()) {
                    c.rollback();
                    return out;
                }
                markClaimed(c, ids);
                c.commit();
            } catch (SQLException | RuntimeException e) {
                try {
                    c.rollback();
                } catch (SQLException ignored) {
                }
                // Dropping the rows keeps callers from delivering messages whose claim never
                // committed.
                out.clear();
                throw e;
            } finally {
                try {
                    c.setAutoCommit(true);
                } catch (SQLException ignored) {
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error(
                "[shard] Could not claim mail for {}: {}", recipientUuid, t.toString()
            );
        } finally {
            ShardDatabase.release(c);
        }
        return out;
    }

    /**
     * Flags rows claimed by this server as of now (kept on disk) and clears their
     * {@code delivered_at}.
     */
    private static void markClaimed(Connection c, List < Long > ids) throws SQLException {
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < ids.size(); i++)
            in.append(i == 0 ? "?" : ",?");
        try (PreparedStatement ps = c.prepareStatement(
            "UPDATE " + table() + " SET claimed = 1,"
            + " claimed_by = ?, claimed_at = ?,"
            + " delivered_at = NULL"
            + " WHERE id IN (" + in + ")")) {
            int i = 1;
            ps.setString(i++, ShardConfig.get().serverId);
            ps.setLong(i++, System.currentTimeMillis());
            for (Long id : ids)
                ps.setLong(i++, id);
            ps.executeUpdate();
        }
    }

    /**
     * Stamps claimed, not yet delivered messages as delivered. Nothing is deleted here, that is
     * {@link #pruneClaimed}'s job.
     */
    public static void markDelivered(List < Long > ids) {
        if (ids == null || ids.isEmpty())
            return;
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            StringBuilder in = new StringBuilder();
            for (int i = 0; i < ids.size(); i++)
                in.append(i == 0 ? "?" : ",?");
            try (PreparedStatement ps = c.prepareStatement(
                "UPDATE " + table() + " SET delivered_at = ?"
                + " WHERE claimed = 1 AND delivered_at IS NULL AND id IN (" + in + ")")) {
                int i = 1;
                ps.setLong(i++, System.currentTimeMillis());
                for (Long id : ids)
                    ps.setLong(i++, id);
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error(
                "[shard] Could not mark mail delivered: {}", t.toString()
            );
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Puts claimed rows back in the mailbox as unread. Rows already marked delivered are never
     * reopened.
     */
    public static void rollbackClaim(List < Long > ids) {
        if (ids == null || ids.isEmpty())
            return;
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            StringBuilder in = new StringBuilder();
            for (int i = 0; i < ids.size(); i++)
                in.append(i == 0 ? "?" : ",?");
            try (PreparedStatement ps = c.prepareStatement(
                "UPDATE " + table() + " SET claimed = 0,"
                + " claimed_by = NULL, claimed_at = NULL"
                + " WHERE claimed = 1 AND delivered_at IS NULL AND id IN (" + in + ")")) {
                int i = 1;
                for (Long id : ids)
                    ps.setLong(i++, id);
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error(
                "[shard] Could not roll a mail claim back: {}", t.toString()
            );
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Re-opens mail that was claimed more than {@code olderThanMillis} ago but never marked
     * delivered, so it is unread again.
     */
    public static void sweepUndelivered(long olderThanMillis) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                "UPDATE " + table() + " SET claimed = 0,"
                    + " claimed_by = NULL, claimed_at = NULL"
                    + " WHERE claimed = 1 AND delivered_at IS NULL AND claimed_at < ?")) {
                // The cutoff is now minus the age. For example, at now = 1,000,000 with
                // olderThanMillis = 300,000, claims stamped before 700,000 are reopened. This
                // applies to claims made by any server, not only this one.
                ps.setLong(1, System.currentTimeMillis() - olderThanMillis);
                int reopened = ps.executeUpdate();
                if (reopened > 0) {
                    LoggingHandler.sulog.warn(
                        "[shard] Re-opened {} mail message(s) that were claimed but never"
                            + " delivered (a server likely died mid delivery); they are unread"
                            + " again.",
                        reopened);
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn(
                "[shard] Could not sweep undelivered mail: {}", t.toString()
            );
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * A pre-existing local offline message to fold in. {@code ordinal} is part of its import key,
     * so otherwise identical messages stay distinct.
     */
    public record LocalMail(
        String recipientUuid,
        String senderUuid,
        String senderName,
        String message,
        long sentAt,
        int ordinal) {
    }

    /**
     * Carries existing local offline mail into the shared table as unclaimed rows. Runs once per
     * server (a marker row records the import) and inserts each message at most once
     * ({@code INSERT IGNORE} against the unique {@code import_key}).
     *
     * <p>Returns the number of rows inserted; 0 when there was nothing to import, the import was
     * already done, or it failed.
     */
    public static int importLocal(List < LocalMail > local) {
        if (local.isEmpty())
            return 0;

        String serverId = ShardConfig.get().serverId;
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();

            // Checked before the transaction starts. A server already marked imports nothing, even
            // if its local list has grown since.
            if (isMigrated(c, serverId)) {
                LoggingHandler.sulog.info(
                    "[shard] Local mail for this server was already carried over;"
                    + " skipping the import."
                );
                return 0;
            }

            // The mail rows and the marker commit together. If either fails, both roll back, and
            // the whole import is retried on a later run.
            c.setAutoCommit(false);
            int imported = 0;
            try {
                try (PreparedStatement ps = c.prepareStatement(
                    "INSERT IGNORE INTO " + table()
                    + " (recipient, sender_uuid, sender_name, message, sent_at,"
                    + " origin_server, claimed, import_key)"
                    + " VALUES (?, ?, ?, ?, ?, ?, 0, ?)")) {
                    for (LocalMail m : local) {
                        ps.setString(1, m.recipientUuid());
                        ps.setString(2, m.senderUuid());
                        ps.setString(3, m.senderName());
                        ps.setString(4, m.message());
                        ps.setLong(5, m.sentAt());
                        ps.setString(6, serverId);
                        ps.setString(7, importKey(m));
                        ps.addBatch();
                    }
                    for (int r : ps.executeBatch()) {
                        // A row skipped by INSERT IGNORE as a duplicate import_key reports 0 and
                        // is not counted.
                        if (r > 0)
                            imported++;
                    }
                }
                // IGNORE lets the marker insert succeed even if a row for this server already
                // exists.
                try (PreparedStatement ps = c.prepareStatement(
                    "INSERT IGNORE INTO " + markerTable()
                    + " (server_id, migrated_at) VALUES (?, ?)")) {
                    ps.setString(1, serverId);
                    ps.setLong(2, System.currentTimeMillis());
                    ps.executeUpdate();
                }
                c.commit();
            } catch (SQLException | RuntimeException e) {
                try {
                    c.rollback();
                } catch (SQLException ignored) {
                }
                throw e;
            } finally {
                try {
                    c.setAutoCommit(true);
                } catch (SQLException ignored) {
                }
            }
            if (imported > 0) {
                LoggingHandler.sulog.warn(
                    "[shard] Carried {} local mail message(s) into the shared mailbox."
                    + " Messages already there were left alone.",
                    imported
                );
            }
            return imported;
        } catch (Throwable t) {
            LoggingHandler.sulog.error(
                "[shard] Could not carry local mail over: {}", t.toString()
            );
            return 0;
        } finally {
            ShardDatabase.release(c);
        }
    }

    private static boolean isMigrated(Connection c, String serverId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
            "SELECT 1 FROM " + markerTable() + " WHERE server_id = ?")) {
            ps.setString(1, serverId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Deterministic per message key so the same pre-existing message never lands twice: the hex
     * SHA-256 of the message's fields, with a hash code and length fallback if the digest is
     * unavailable.
     */
    private static String importKey(LocalMail m) {
        String raw = m.recipientUuid() + " "
            + m.senderUuid() + " "
            + m.sentAt() + " "
            + m.ordinal() + " "
            + m.message();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // SHA-256 yields 32 bytes, which is 64 hex characters and exactly fills the
            // VARCHAR(64) import_key.
            byte[] h = md.digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(h.length * 2);
            for (byte b : h) {
                // The mask after the shift undoes sign extension. For byte 0xA7 (-89), b >> 4 is
                // -6 and & 0xF gives 10, so the pair is "a7". forDigit produces lowercase hex.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16))
                    .append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            // Fallback key: the hash code in hex, a dash, then the raw length. It is shorter than
            // a digest and more likely to collide.
            return Integer.toHexString(raw.hashCode()) + '-' + raw.length();
        }
    }

    /**
     * Deletes delivered mail whose claim is older than {@code olderThanMillis}. Keyed on when it
     * was claimed rather than sent.
     */
    public static void pruneClaimed(long olderThanMillis) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                "DELETE FROM " + table()
                + " WHERE claimed = 1 AND delivered_at IS NOT NULL AND claimed_at < ?")) {
                ps.setLong(1, System.currentTimeMillis() - olderThanMillis);
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not prune read mail: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    private static void ensureSchema() throws SQLException {
        if (ready)
            return;
        // The shared database setup runs before this class borrows a connection for its own
        // tables.
        ShardDatabase.ensureSchema();
        Connection c = ShardDatabase.borrow();
        try (Statement s = c.createStatement()) {
            s.executeUpdate(
                "CREATE TABLE IF NOT EXISTS " + table() + " ("
                + "  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                + "  recipient CHAR(36) NOT NULL,"
                + "  sender_uuid CHAR(36) NULL,"
                + "  sender_name VARCHAR(32) NULL,"
                + "  message TEXT NOT NULL,"
                + "  sent_at BIGINT NOT NULL,"
                + "  origin_server VARCHAR(64) NOT NULL,"
                + "  claimed TINYINT NOT NULL DEFAULT 0,"
                + "  claimed_by VARCHAR(64) NULL,"
                + "  claimed_at BIGINT NULL,"
                + "  delivered_at BIGINT NULL,"
                + "  import_key VARCHAR(64) NULL,"
                + "  INDEX idx_inbox (recipient, claimed),"
                + "  UNIQUE KEY uq_import (import_key)"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // Tables created before the delivered_at column: add it in place.
            addColumnIfMissing(c, table(), "delivered_at", "BIGINT NULL");
            // Per-server "already imported" marks for the local mail import.
            s.executeUpdate(
                "CREATE TABLE IF NOT EXISTS " + markerTable() + " ("
                + "  server_id VARCHAR(64) NOT NULL PRIMARY KEY,"
                + "  migrated_at BIGINT NOT NULL"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            ready = true;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /** Adds {@code column} to {@code table} if it is missing; a no-op when it already exists. */
    private static void addColumnIfMissing(
        Connection c, String table, String column, String definition) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
            "SELECT COUNT(*) FROM information_schema.COLUMNS"
            + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? AND COLUMN_NAME = ?")) {
            ps.setString(1, table);
            ps.setString(2, column);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getInt(1) > 0)
                    return;
            }
        }
        try (Statement s = c.createStatement()) {
            s.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
            LoggingHandler.sulog.info("[shard] Added {}.{} to the mailbox.", table, column);
        }
    }
}
