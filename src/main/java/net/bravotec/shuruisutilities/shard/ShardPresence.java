package net.bravotec.shuruisutilities.shard;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Who is online where in the network: one {@code presence} row per online player, written by the
 * server they are on and refreshed by its heartbeat. A row not refreshed within {@link #FRESH_MILLIS}
 * belongs to a server that stopped without cleaning up and counts as nobody.
 */
public final class ShardPresence {

    /** Three missed heartbeats make a row stale. */
    static final long FRESH_MILLIS = 15_000L;

    /** Skins of this server's players, written with each refresh so a late presence row still has one. */
    private static final Map<UUID, String[]> SKINS = new ConcurrentHashMap<>();

    private ShardPresence() {}

    public record Located(UUID id, String name, String serverId) {}

    public record Skinned(UUID id, String name, String serverId, String texValue, String texSignature) {}

    /** Where the named player is online (any case of the name), or null when nowhere. */
    public static Located find(String name) {
        if (name == null || !ShardSync.active()) return null;
        for (Skinned s : read("LOWER(name) = LOWER(?)", name)) {
            return new Located(s.id(), s.name(), s.serverId());
        }
        return null;
    }

    /** Every player online anywhere in the network, this server's own included. */
    public static Iterable<Located> all() {
        List<Located> out = new ArrayList<>();
        if (!ShardSync.active()) return out;
        for (Skinned s : read(null, null)) out.add(new Located(s.id(), s.name(), s.serverId()));
        return out;
    }

    public static List<Skinned> allWithSkins() {
        if (!ShardSync.active()) return new ArrayList<>();
        return read(null, null);
    }

    public static void updateSkin(UUID id, String value, String signature) {
        SKINS.put(id, new String[] {value, signature});
        if (!ShardSync.active()) return;
        String sql = "UPDATE " + ShardConfig.table("presence") + " SET tex_value = ?, tex_signature = ? WHERE uuid = ?";
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setString(1, value);
                ps.setString(2, signature);
                ps.setString(3, id.toString());
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not store the skin of {}: {}", id, t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Marks the given players as online here now; this server's rows for anybody else are removed.
     * Runs at each join and from the heartbeat.
     */
    static void refresh(Collection<Located> online) {
        String table = ShardConfig.table("presence");
        String self = ShardConfig.get().serverId;
        long now = System.currentTimeMillis();
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table
                    + " (uuid, name, server_id, seen_at, tex_value, tex_signature) VALUES (?, ?, ?, ?, ?, ?)"
                    + " ON DUPLICATE KEY UPDATE name = VALUES(name), server_id = VALUES(server_id),"
                    + " seen_at = VALUES(seen_at), tex_value = COALESCE(VALUES(tex_value), tex_value),"
                    + " tex_signature = COALESCE(VALUES(tex_signature), tex_signature)")) {
                for (Located p : online) {
                    String[] skin = SKINS.get(p.id());
                    ps.setString(1, p.id().toString());
                    ps.setString(2, p.name());
                    ps.setString(3, self);
                    ps.setLong(4, now);
                    ps.setString(5, skin == null ? null : skin[0]);
                    ps.setString(6, skin == null ? null : skin[1]);
                    ps.addBatch();
                }
                if (!online.isEmpty()) ps.executeBatch();
            }
            // Rows of ours older than this refresh are players who left without their removal landing.
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM " + table + " WHERE server_id = ? AND seen_at < ?")) {
                ps.setString(1, self);
                ps.setLong(2, now);
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Presence refresh failed: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    /** Adds one player who just joined here, leaving the others' rows alone. */
    static void joined(UUID id, String name) {
        String table = ShardConfig.table("presence");
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table
                    + " (uuid, name, server_id, seen_at) VALUES (?, ?, ?, ?)"
                    + " ON DUPLICATE KEY UPDATE name = VALUES(name), server_id = VALUES(server_id), seen_at = VALUES(seen_at)")) {
                ps.setString(1, id.toString());
                ps.setString(2, name);
                ps.setString(3, ShardConfig.get().serverId);
                ps.setLong(4, System.currentTimeMillis());
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not record {} as online: {}", name, t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    /** Removes a player who left, unless another server has already written them as its own. */
    static void left(UUID id) {
        SKINS.remove(id);
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM " + ShardConfig.table("presence") + " WHERE uuid = ? AND server_id = ?")) {
                ps.setString(1, id.toString());
                ps.setString(2, ShardConfig.get().serverId);
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not remove {} from presence: {}", id, t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    private static List<Skinned> read(String where, String arg) {
        List<Skinned> out = new ArrayList<>();
        String sql = "SELECT uuid, name, server_id, tex_value, tex_signature FROM " + ShardConfig.table("presence")
                + " WHERE seen_at > ?" + (where == null ? "" : " AND " + where) + " ORDER BY seen_at DESC";
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setLong(1, System.currentTimeMillis() - FRESH_MILLIS);
                if (where != null) ps.setString(2, arg);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(new Skinned(UUID.fromString(rs.getString(1)), rs.getString(2), rs.getString(3),
                                rs.getString(4), rs.getString(5)));
                    }
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Presence read failed: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
        return out;
    }
}
