package net.bravotec.shuruisutilities.shard;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Lines and titles shown on the other servers of the network: broadcasts, and a warning for a
 * player who is on another server. Each is one row of the {@code chat_event} log; every other
 * server reads the rows past its cursor and shows them to its players. Rows are kept ten minutes.
 */
public final class ShardChat {

    private static final long KEEP_MILLIS = 10 * 60_000L;

    private static final ShardTable TABLE = new ShardTable("chat_event", ""
            + "  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
            + "  origin VARCHAR(64) NOT NULL,"
            + "  target_uuid CHAR(36) NULL,"
            + "  chat TEXT NULL, title TEXT NULL, subtitle TEXT NULL,"
            + "  fade_in INT NOT NULL, stay INT NOT NULL, fade_out INT NOT NULL,"
            + "  created_at BIGINT NOT NULL,"
            + "  INDEX idx_created (created_at)");

    /** Highest row id already handled here; -1 until the first poll primes it. */
    private static long cursor = -1;
    /** When this server joined the network: rows written since are shown, older ones are not. */
    private static long joinedAt;

    private ShardChat() {}

    /** The server joins the network: the next poll primes the cursor from now. */
    static void start() {
        cursor = -1;
        joinedAt = System.currentTimeMillis();
    }

    /** Shows the line to every player on the other servers. */
    public static void announceRemote(Component line) {
        publish(null, line, null, null, 0, 0, 0);
    }

    public static void announceTitleRemote(Component title, Component subtitle, int fadeIn, int stay, int fadeOut) {
        publish(null, null, title, subtitle, fadeIn, stay, fadeOut);
    }

    /** Delivers a warning (chat line and title) to the player on whichever server they are. */
    public static void sendWarning(UUID target, Component chatLine, Component title, Component subtitle,
                                   int fadeIn, int stay, int fadeOut) {
        publish(target, chatLine, title, subtitle, fadeIn, stay, fadeOut);
    }

    private static void publish(UUID target, Component chat, Component title, Component subtitle,
                                int fadeIn, int stay, int fadeOut) {
        if (!ShardSync.active()) return;
        String self = ShardConfig.get().serverId;
        String chatJson = json(chat), titleJson = json(title), subtitleJson = json(subtitle);
        TABLE.submit("send a message to the other servers", c -> {
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + TABLE.name()
                    + " (origin, target_uuid, chat, title, subtitle, fade_in, stay, fade_out, created_at)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                ps.setString(1, self);
                ps.setString(2, target == null ? null : target.toString());
                ps.setString(3, chatJson);
                ps.setString(4, titleJson);
                ps.setString(5, subtitleJson);
                ps.setInt(6, fadeIn);
                ps.setInt(7, stay);
                ps.setInt(8, fadeOut);
                ps.setLong(9, System.currentTimeMillis());
                ps.executeUpdate();
            }
        });
    }

    /**
     * Shows the other servers' new rows here; the first call primes the cursor below the rows
     * written since this server joined, so those are shown too.
     */
    static void poll() throws Exception {
        TABLE.use(c -> {
            MinecraftServer server = ShardSync.server();
            if (server == null) return;
            String self = ShardConfig.get().serverId;
            if (cursor < 0) {
                try (PreparedStatement ps = c.prepareStatement("SELECT COALESCE(MAX(id), 0) FROM " + TABLE.name()
                        + " WHERE created_at < ?")) {
                    ps.setLong(1, joinedAt);
                    try (ResultSet rs = ps.executeQuery()) {
                        cursor = rs.next() ? rs.getLong(1) : 0;
                    }
                }
            }
            try (PreparedStatement ps = c.prepareStatement("SELECT id, origin, target_uuid, chat, title, subtitle,"
                    + " fade_in, stay, fade_out FROM " + TABLE.name() + " WHERE id > ? ORDER BY id")) {
                ps.setLong(1, cursor);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        cursor = rs.getLong(1);
                        if (self.equals(rs.getString(2))) continue;
                        String target = rs.getString(3);
                        Component chat = parse(rs.getString(4)), title = parse(rs.getString(5)),
                                subtitle = parse(rs.getString(6));
                        int fadeIn = rs.getInt(7), stay = rs.getInt(8), fadeOut = rs.getInt(9);
                        server.execute(() -> {
                            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                                if (target != null && !target.equals(p.m_20148_().toString())) continue;
                                if (chat != null) p.m_213846_(chat);
                                if (title != null) {
                                    p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
                                    p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                                            subtitle == null ? Component.m_237119_() : subtitle));
                                    p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
                                }
                            }
                        });
                    }
                }
            }
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + TABLE.name() + " WHERE created_at < ?")) {
                ps.setLong(1, System.currentTimeMillis() - KEEP_MILLIS);
                ps.executeUpdate();
            }
        });
    }

    private static String json(Component c) {
        return c == null ? null : Component.Serializer.m_130703_(c);
    }

    private static Component parse(String json) {
        return json == null ? null : Component.Serializer.m_130701_(json);
    }
}
