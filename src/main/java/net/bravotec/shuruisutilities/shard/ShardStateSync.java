package net.bravotec.shuruisutilities.shard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Small pieces of global state kept equal on every server, each under a key: the owner gives a
 * capture and an apply. Each poll publishes a key whose captured value changed here and applies
 * (on the server thread) a value another server published later; the last writer wins. The poll
 * also measures how far this machine's clock is from the database's, so servers can agree on times.
 */
public final class ShardStateSync {

    private static final class Slot {
        final Supplier<CompoundTag> capture;
        final Consumer<CompoundTag> apply;
        /** What this server last published or adopted; null before the first poll. */
        byte[] last;
        long seenAt;
        volatile boolean force;

        Slot(Supplier<CompoundTag> capture, Consumer<CompoundTag> apply) {
            this.capture = capture;
            this.apply = apply;
        }
    }

    private static final Map<String, Slot> SLOTS = new ConcurrentHashMap<>();

    private static volatile long offsetMillis;

    private static volatile boolean ready;

    private ShardStateSync() {}

    private static String table() {
        return ShardConfig.table("state");
    }

    public static void register(String key, Supplier<CompoundTag> capture, Consumer<CompoundTag> apply) {
        SLOTS.put(key, new Slot(capture, apply));
    }

    /** Publishes the key's value at the next poll even if it looks unchanged. */
    public static void forcePublish(String key) {
        Slot s = SLOTS.get(key);
        if (s != null) s.force = true;
    }

    /** Database clock minus this machine's clock, as last measured; 0 off the network. */
    public static long dbClockOffsetMillis() {
        return ShardSync.active() ? offsetMillis : 0L;
    }

    static void poll() throws Exception {
        ensureSchema();
        MinecraftServer server = ShardSync.server();
        String self = ShardConfig.get().serverId;
        Connection c = ShardDatabase.borrow();
        try {
            long before = System.currentTimeMillis();
            try (Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("SELECT CAST(UNIX_TIMESTAMP(NOW(3))*1000 AS SIGNED)")) {
                long after = System.currentTimeMillis();
                if (rs.next()) offsetMillis = rs.getLong(1) - (before + after) / 2;
            }
            for (Map.Entry<String, Slot> e : SLOTS.entrySet()) {
                Slot slot = e.getValue();
                // Another server's newer value is taken first, so the first poll adopts the network's.
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT data, updated_at FROM " + table() + " WHERE skey = ? AND updated_by <> ? AND updated_at > ?")) {
                    ps.setString(1, e.getKey());
                    ps.setString(2, self);
                    ps.setLong(3, slot.seenAt);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            byte[] data = rs.getBytes(1);
                            slot.seenAt = rs.getLong(2);
                            slot.last = data;
                            slot.force = false;
                            CompoundTag tag = NbtIo.m_128939_(new ByteArrayInputStream(data));
                            if (server != null) server.execute(() -> slot.apply.accept(tag));
                            continue;
                        }
                    }
                }
                CompoundTag now = slot.capture.get();
                if (now == null) continue;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                NbtIo.m_128947_(now, bytes);
                byte[] data = bytes.toByteArray();
                if (!slot.force && slot.last != null && Arrays.equals(data, slot.last)) continue;
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table()
                        + " (skey, data, updated_at, updated_by) VALUES (?, ?, CAST(UNIX_TIMESTAMP(NOW(3))*1000 AS SIGNED), ?)"
                        + " ON DUPLICATE KEY UPDATE data = VALUES(data), updated_at = VALUES(updated_at),"
                        + " updated_by = VALUES(updated_by)")) {
                    ps.setString(1, e.getKey());
                    ps.setBytes(2, data);
                    ps.setString(3, self);
                    ps.executeUpdate();
                }
                slot.last = data;
                slot.force = false;
                LoggingHandler.sulog.debug("[shard] Published {}.", e.getKey());
            }
        } finally {
            ShardDatabase.release(c);
        }
    }

    private static void ensureSchema() throws Exception {
        if (ready) return;
        Connection c = ShardDatabase.borrow();
        try (Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + table() + " ("
                    + "  skey VARCHAR(64) NOT NULL PRIMARY KEY,"
                    + "  data BLOB NOT NULL,"
                    + "  updated_at BIGINT NOT NULL,"
                    + "  updated_by VARCHAR(64) NOT NULL"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            ready = true;
        } finally {
            ShardDatabase.release(c);
        }
    }
}
