package net.bravotec.shuruisutilities.shard;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/**
 * The network's shared punishment log: every warn, jail, mute, unban and freeze, whichever server
 * it was issued on, so /history shows a player's whole record.
 */
public final class ShardPunishments {

    private static final ShardTable TABLE = new ShardTable("punishment", ""
            + "  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
            + "  created_at DATETIME(3) NOT NULL,"
            + "  action VARCHAR(16) NOT NULL,"
            + "  target_uuid CHAR(36) NULL,"
            + "  target_name VARCHAR(32) NULL,"
            + "  issuer_uuid CHAR(36) NULL,"
            + "  issuer_name VARCHAR(64) NULL,"
            + "  reason TEXT NULL,"
            + "  duration_seconds BIGINT NOT NULL DEFAULT 0,"
            + "  shard VARCHAR(64) NULL,"
            + "  INDEX idx_target (target_uuid), INDEX idx_name (target_name)");

    private ShardPunishments() {}

    /** One logged punishment, as /history prints it. */
    public static final class Entry {
        public Timestamp createdAt;
        public String action;
        public String issuerName;
        public long durationSeconds;
        public String shard;
        public String reason;
    }

    public static boolean available() {
        return ShardSync.active();
    }

    /** Logs a punishment in the background; nothing happens off the network. */
    public static void record(CommandSourceStack src, String action, UUID target, String name, String reason,
                              long durationSeconds) {
        if (!ShardSync.active()) return;
        // The issuer is read here, on the caller's thread, so the task never touches the source.
        ServerPlayer issuer = src == null ? null : src.m_230896_();
        String issuerId = issuer == null ? null : issuer.m_20148_().toString();
        String issuerName = src == null ? "?" : src.m_81368_();
        String shard = ShardConfig.get().serverId;
        long now = System.currentTimeMillis();
        TABLE.submit("log " + action + " of " + name, c -> {
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + TABLE.name()
                    + " (created_at, action, target_uuid, target_name, issuer_uuid, issuer_name, reason,"
                    + " duration_seconds, shard) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                ps.setTimestamp(1, new Timestamp(now));
                ps.setString(2, action);
                ps.setString(3, target == null ? null : target.toString());
                ps.setString(4, name);
                ps.setString(5, issuerId);
                ps.setString(6, issuerName);
                ps.setString(7, reason);
                ps.setLong(8, durationSeconds);
                ps.setString(9, shard);
                ps.executeUpdate();
            }
        });
    }

    /** Newest first, matched by id or (case-insensitively) by name; the answer comes on a background thread. */
    public static void history(UUID id, String name, int limit, int offset, Consumer<List<Entry>> rows,
                               Consumer<Throwable> error) {
        TABLE.lookup("SELECT created_at, action, issuer_name, duration_seconds, shard, reason FROM " + TABLE.name()
                + " WHERE target_uuid = ? OR LOWER(target_name) = LOWER(?)"
                + " ORDER BY created_at DESC, id DESC LIMIT ? OFFSET ?", id, name, limit, offset, rs -> {
            Entry e = new Entry();
            e.createdAt = rs.getTimestamp(1);
            e.action = rs.getString(2);
            e.issuerName = rs.getString(3);
            e.durationSeconds = rs.getLong(4);
            e.shard = rs.getString(5);
            e.reason = rs.getString(6);
            return e;
        }, rows, error);
    }
}
