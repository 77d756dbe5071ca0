package net.bravotec.shuruisutilities.shard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Shared player-data vault for the shard network.
 *
 * <p>A player's data lives in one row of the {@code player_vault} table, shared by every
 * shard. The row carries an owner lock ({@code owner_server}): only the owning server may
 * write the player's data, and a claim from a second live server is refused.
 *
 * <p>Every public operation logs and reports a database failure instead of throwing.
 */
public final class PlayerVault {

    /**
     * Stored in data_version on every save; a row created by acquire carries 0 with NULL data
     * until its first save.
     */
    static final int PAYLOAD_VERSION = 1;

    /**
     * How recently, in milliseconds, a different server must have written the row for an
     * acquire to count as a transfer.
     */
    private static final long TRANSFER_WINDOW_MILLIS = 60_000L;

    /**
     * Static helpers only; never instantiated.
     */
    private PlayerVault() {
    }

    // =========================================================================
    // Ownership results
    // =========================================================================

    /** Outcome of {@link #acquire(UUID, String)}. */
    public enum Outcome {
        /** This server now exclusively holds the player in the vault. */
        ACQUIRED,
        /** Another live server holds them; the caller must refuse entry. */
        HELD_ELSEWHERE,
        /** The database is unreachable; the caller must refuse entry. */
        UNAVAILABLE
    }

    /**
     * Result of a claim. {@code data} is present only on {@link Outcome#ACQUIRED} with a
     * stored payload; a player new to the network has no payload yet, so it is
     * {@code null} and the player joins fresh.
     */
    public record Claim(Outcome outcome, CompoundTag data, String heldBy, boolean transferred) {
    }

    // =========================================================================
    // Claim / save
    // =========================================================================

    /**
     * Atomically claim ownership of the player and read their payload.
     */
    public static Claim acquire(UUID id, String name) {
        String vault = ShardConfig.table("player_vault");
        String self = ShardConfig.get().serverId;
        long now = System.currentTimeMillis();
        // Locks whose owner_since is older than this count as dead. With lockTimeoutSeconds 30 and
        // now 1_000_000, staleBefore is 970_000. The 1000L keeps the product in long arithmetic.
        long staleBefore = now - ShardConfig.get().lockTimeoutSeconds * 1000L;
        // Stays null if ensureSchema or borrow throws; the outer finally still hands it to
        // release.
        Connection c = null;
        try {
            ShardDatabase.ensureSchema();
            c = ShardDatabase.borrow();
            // Auto-commit is off so the FOR UPDATE row lock spans both the read and the insert or
            // update that follows, until commit or rollback.
            c.setAutoCommit(false);
            try {
                // Read under a row lock so no two servers can judge one player unowned
                // at once.
                byte[] blob = null; String owner = null; long since = 0; boolean present = false;
                // These two only feed the transferred flag; they come from the last save, not from
                // the lock.
                String lastServer = null; long lastSeen = 0;
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT data, owner_server, owner_since, last_server, updated_at FROM "
                                + vault + " WHERE uuid = ? FOR UPDATE")) {
                    ps.setString(1, id.toString());
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            present = true;
                            blob = rs.getBytes(1);
                            owner = rs.getString(2);
                            since = rs.getLong(3);
                            lastServer = rs.getString(4);
                            lastSeen = rs.getLong(5);
                        }
                    }
                }

                // No row yet. It is created with NULL data and data_version 0 and already owned by
                // this server, so the first save finds owner_server matching.
                if (!present) {
                    // A brand-new player of the network: create and claim the row. They
                    // join fresh.
                    try (PreparedStatement ps = c.prepareStatement(
                            "INSERT INTO " + vault + " (uuid, name, data, data_version, updated_at, "
                                    + "owner_server, owner_since) VALUES (?, ?, NULL, 0, ?, ?, ?)")) {
                        ps.setString(1, id.toString());
                        ps.setString(2, name);
                        ps.setLong(3, now);
                        ps.setString(4, self);
                        ps.setLong(5, now);
                        ps.executeUpdate();
                    }
                    c.commit();
                    return new Claim(Outcome.ACQUIRED, null, null, false);
                }

                // Free, re-entrant on the same server, or the previous owner is dead.
                boolean free = owner == null || owner.isEmpty();
                // Re-entrant claim: a player rejoining the server that already holds them
                // refreshes owner_since instead of being refused.
                boolean ours = self.equals(owner);
                // A released row has owner_since 0, so it is stale as well as free; the check
                // below keeps it from logging a takeover.
                boolean stale = since < staleBefore;
                if (free || ours || stale) {
                    if (stale && !free && !ours) {
                        // Taking a row whose owner stopped refreshing its lock: that
                        // server is presumed dead.
                        LoggingHandler.sulog.warn("[shard] Taking {} from '{}', whose lock has not been "
                                + "refreshed for {}s. That server is presumed dead; if it is alive its "
                                + "save will be refused.", name, owner, (now - since) / 1000);
                    }
                    // Only ownership moves here; the stored payload is left untouched. A pending
                    // handover_to belonged to the previous holding and is cleared.
                    try (PreparedStatement ps = c.prepareStatement(
                            "UPDATE " + vault + " SET owner_server = ?, owner_since = ?, name = ?, "
                                    + "handover_to = NULL WHERE uuid = ?")) {
                        ps.setString(1, self);
                        ps.setLong(2, now);
                        ps.setString(3, name);
                        ps.setString(4, id.toString());
                        ps.executeUpdate();
                    }
                    // Commit happens before decode. An unreadable payload then throws from decode
                    // and becomes UNAVAILABLE, while the row already names this server as owner.
                    c.commit();
                    // Example: last_server "b", self "a", updated_at 20s ago gives true; 90s ago,
                    // or last_server "a", gives false.
                    boolean transferred = lastServer != null && !lastServer.equals(self)
                            && (now - lastSeen) < TRANSFER_WINDOW_MILLIS;
                    return new Claim(Outcome.ACQUIRED, decode(blob, name), null, transferred);
                }

                // Rolling back releases the row lock with nothing changed; heldBy reports the live
                // owner.
                c.rollback();
                return new Claim(Outcome.HELD_ELSEWHERE, null, owner, false);
            } catch (SQLException | RuntimeException e) {
                // Rethrown so the outer catch turns it into UNAVAILABLE, and the caller refuses
                // entry instead of guessing.
                try { c.rollback(); } catch (SQLException ignored) { }
                throw e;
            } finally {
                // Restores auto-commit before the connection goes back through release.
                try { c.setAutoCommit(true); } catch (SQLException ignored) { }
            }
        } catch (Throwable t) {
            // Catches Throwable, so schema, connection, SQL and decode failures all end as
            // UNAVAILABLE.
            LoggingHandler.sulog.error("[shard] Could not claim {}: {}", name, t.toString());
            return new Claim(Outcome.UNAVAILABLE, null, null, false);
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Write the player's payload back to the vault.
     *
     * <p>Returns whether the row was updated: {@code false} means this server no longer
     * owns the player, or the database failed, and nothing was written.
     *
     * @param name the player's name as we know it now; stored on the row so the player
     *             can be found by name
     * @param release when true, drop the owner so the next shard can claim immediately
     *                rather than after the lock timeout
     */
    public static boolean save(UUID id, String name, CompoundTag data, boolean release) {
        String vault = ShardConfig.table("player_vault");
        String self = ShardConfig.get().serverId;
        Connection c = null;
        try {
            ShardDatabase.ensureSchema();
            // Encoding runs before a connection is borrowed; a failure here returns false without
            // touching the database.
            byte[] blob = encode(data);
            c = ShardDatabase.borrow();
            // The WHERE on owner_server is the ownership check. A server that lost the player
            // updates zero rows. A release clears the owner and zeroes owner_since, so the next
            // acquire sees the row free at once. A plain save refreshes owner_since, acting as a
            // heartbeat.
            String sql = "UPDATE " + vault + " SET data = ?, data_version = ?, updated_at = ?, "
                    + "name = ?, last_server = ?"
                    + (release ? ", owner_server = NULL, owner_since = 0, handover_to = NULL"
                               : ", owner_since = ?")
                    + " WHERE uuid = ? AND owner_server = ?";
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                // Placeholder order must follow the SQL. With release, uuid is parameter 6 and
                // owner 7; without it, owner_since takes 6, uuid 7 and owner 8.
                int i = 1;
                ps.setBytes(i++, blob);
                ps.setInt(i++, PAYLOAD_VERSION);
                ps.setLong(i++, System.currentTimeMillis());
                ps.setString(i++, name);
                ps.setString(i++, self);
                if (!release) ps.setLong(i++, System.currentTimeMillis());
                ps.setString(i++, id.toString());
                ps.setString(i, self);
                int rows = ps.executeUpdate();
                // Zero rows also results when no row exists for this uuid.
                if (rows == 0) {
                    // We do not own them: refuse to write.
                    LoggingHandler.sulog.error("[shard] REFUSED to save {}: this server no longer owns "
                            + "them, so another server has taken them and our copy is out of date. "
                            + "Nothing was written.", name);
                    return false;
                }
                return true;
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not save {}: {}", name, t.toString());
            return false;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Refresh the ownership lock of every given player this server currently holds.
     *
     * <p>A server that stops refreshing has its players become claimable after the lock
     * timeout.
     */
    public static void heartbeat(Collection<UUID> online) {
        // Without this, an empty collection would build "IN ()", which is not valid SQL.
        if (online.isEmpty()) return;
        String vault = ShardConfig.table("player_vault");
        Connection c = null;
        try {
            ShardDatabase.ensureSchema();
            StringBuilder in = new StringBuilder();
            // One placeholder per player: three players give "?,?,?". The collection must not
            // change size between here and the loop below.
            for (int i = 0; i < online.size(); i++) in.append(i == 0 ? "?" : ",?");
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE " + vault + " SET owner_since = ? WHERE owner_server = ? AND uuid IN (" + in + ")")) {
                int i = 1;
                ps.setLong(i++, System.currentTimeMillis());
                ps.setString(i++, ShardConfig.get().serverId);
                for (UUID id : online) ps.setString(i++, id.toString());
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Heartbeat failed: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    /** Drop this server's ownership of a player without saving. */
    public static void abandon(UUID id) {
        String vault = ShardConfig.table("player_vault");
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            // Touches only this server's claim; the stored data and any handover_to are left as
            // they are.
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE " + vault + " SET owner_server = NULL, owner_since = 0 "
                            + "WHERE uuid = ? AND owner_server = ?")) {
                ps.setString(1, id.toString());
                ps.setString(2, ShardConfig.get().serverId);
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not abandon the claim on {}: {}", id, t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    // =========================================================================
    // Handover
    // =========================================================================

    /**
     * Names the server currently holding {@code id} with a fresh lock, or null when nobody
     * is known to hold them or the database is unreachable.
     */
    public static String ownerOf(UUID id) {
        String vault = ShardConfig.table("player_vault");
        long staleBefore = System.currentTimeMillis() - ShardConfig.get().lockTimeoutSeconds * 1000L;
        Connection c = null;
        try {
            ShardDatabase.ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT owner_server FROM " + vault + " WHERE uuid = ? AND owner_since > ?")) {
                ps.setString(1, id.toString());
                ps.setLong(2, staleBefore);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return rs.getString(1);
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not read the vault owner of {}: {}", id, t.toString());
            return null;
        } finally {
            ShardDatabase.release(c);
        }
        return null;
    }

    /**
     * Ask the server currently holding {@code id} to hand the player's data to
     * {@code toServer} and let go.
     *
     * <p>This is a request, not a claim: ownership does not change here.
     *
     * @return true if the request was recorded against {@code currentOwner}; false when
     *         there is no owner, the owner no longer matches, or on a database error
     */
    public static boolean requestHandover(UUID id, String toServer, String currentOwner) {
        // An empty or null owner means nobody holds the player, so there is nothing to ask.
        if (currentOwner == null || currentOwner.isEmpty()) return false;
        String vault = ShardConfig.table("player_vault");
        Connection c = null;
        try {
            ShardDatabase.ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE " + vault + " SET handover_to = ? WHERE uuid = ? AND owner_server = ?")) {
                ps.setString(1, toServer);
                ps.setString(2, id.toString());
                ps.setString(3, currentOwner);
                return ps.executeUpdate() > 0;
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not request handover of {} from '{}': {}", id, currentOwner, t.toString());
            return false;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /** Players this server holds that another server has asked it to hand over. */
    public static List<UUID> pendingHandovers() {
        // On a failure the list is returned as it stands, empty or partly filled, which looks the
        // same as fewer pending requests.
        List<UUID> out = new ArrayList<>();
        String vault = ShardConfig.table("player_vault");
        Connection c = null;
        try {
            ShardDatabase.ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT uuid FROM " + vault + " WHERE owner_server = ? AND handover_to IS NOT NULL")) {
                ps.setString(1, ShardConfig.get().serverId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) out.add(UUID.fromString(rs.getString(1)));
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not read pending handovers: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
        return out;
    }

    /**
     * Clear a pending handover without acting on it.
     */
    public static void clearHandover(UUID id) {
        String vault = ShardConfig.table("player_vault");
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE " + vault + " SET handover_to = NULL WHERE uuid = ? AND owner_server = ?")) {
                ps.setString(1, id.toString());
                ps.setString(2, ShardConfig.get().serverId);
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not clear a stale handover for {}: {}", id, t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    // =========================================================================
    // Read-only access
    // =========================================================================

    /**
     * A read-only copy of a player's vault row.
     *
     * @param updatedAt when the row was last written, epoch millis
     */
    public record View(UUID id, String name, CompoundTag data, long updatedAt) {
    }

    /**
     * Read a player's vault row by name, case-insensitively.
     *
     * @return the row, or null if the player has none or the database is unreachable
     */
    public static View readByName(String name) {
        String vault = ShardConfig.table("player_vault");
        Connection c = null;
        try {
            ShardDatabase.ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT uuid, name, data, updated_at FROM " + vault
                            + " WHERE LOWER(name) = LOWER(?) LIMIT 1")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // Names are refreshed by acquire and save, so a renamed player is found
                        // under the name last written.
                        return new View(UUID.fromString(rs.getString(1)), rs.getString(2),
                                decodeForView(rs.getBytes(3), rs.getString(2)), rs.getLong(4));
                    }
                }
            }
            return null;
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not read the vault of '{}' for a view: {}", name, t.toString());
            return null;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Read a player's vault row by UUID.
     *
     * @return the row, or null if the player has none or the database is unreachable
     */
    public static View readById(UUID id) {
        String vault = ShardConfig.table("player_vault");
        Connection c = null;
        try {
            ShardDatabase.ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT uuid, name, data, updated_at FROM " + vault + " WHERE uuid = ? LIMIT 1")) {
                ps.setString(1, id.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return new View(UUID.fromString(rs.getString(1)), rs.getString(2),
                                decodeForView(rs.getBytes(3), rs.getString(2)), rs.getLong(4));
                    }
                }
            }
            return null;
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not re-read the vault of {} for a view: {}", id, t.toString());
            return null;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /** Decode for display, never for a load. A corrupt payload is logged and yields null
     *  rather than being thrown. */
    private static CompoundTag decodeForView(byte[] blob, String name) {
        // NULL or empty data, as on a freshly created row, reads as no data.
        if (blob == null || blob.length == 0) return null;
        try {
            return NbtIo.m_128939_(new ByteArrayInputStream(blob));
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] {}'s stored data could not be decoded for a view: {}", name, t.toString());
            return null;
        }
    }

    // =========================================================================
    // Payload encoding
    // =========================================================================

    /** Serialises the payload with {@link NbtIo}. */
    private static byte[] encode(CompoundTag tag) throws Exception {
        // The whole payload is buffered in memory before it is written as one blob.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NbtIo.m_128947_(tag, out);
        return out.toByteArray();
    }

    /**
     * A stored payload that will not decode throws instead of returning null, so it is
     * never mistaken for a player with no data.
     */
    private static CompoundTag decode(byte[] blob, String name) {
        // Only NULL or empty data means a player with no payload yet.
        if (blob == null || blob.length == 0) return null;
        try {
            return NbtIo.m_128939_(new ByteArrayInputStream(blob));
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] {}'s stored data could not be read: {}", name, t.toString());
            // Throwing keeps acquire from returning null data. Null would let the player join
            // fresh, and their next save would overwrite the stored payload.
            throw new IllegalStateException("unreadable vault payload", t);
        }
    }
}
