/*
 * Shares player positions and character data between shard servers through one database table, so
 * that players on configured peer servers can be shown locally as ghosts near nearby players.
 * snapshotLocal builds rows from online players every few calls and keeps them in a volatile list.
 * poll upserts those rows when they change or a heartbeat is due, reads fresh rows from peer
 * servers, and passes them through server.execute to dispatch, which filters them by dimension and
 * radius and sends each player a packet. ensureSchema creates or migrates the table once, and
 * clearOwn deletes this server's rows.
 */
package net.bravotec.shuruisutilities.shard;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTransactionRollbackException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

public final class ShardGhosts {

    private ShardGhosts() {
    }

    /**
     * fetch ignores rows whose updated_at is more than 3000 ms older than the database clock; the
     * 1500 ms publish heartbeat keeps unchanged players inside this window.
     */
    private static final long STALE_MILLIS = 3000;

    /**
     * Counts total attempts, so a deadlocked exchange runs at most three times, sleeping 15 ms and
     * then 30 ms between tries.
     */
    private static final int DEADLOCK_MAX_ATTEMPTS = 3;
    private static final long DEADLOCK_BACKOFF_MILLIS = 15;

    /**
     * Current time in milliseconds as the database computes it, used both to stamp updated_at and
     * to compute the staleness cutoff, so every shard is compared against the same clock.
     */
    private static final String DB_NOW_MILLIS = "CAST(UNIX_TIMESTAMP(NOW(3)) * 1000 AS SIGNED)";

    private static String table() {
        return ShardConfig.table("ghost");
    }

    /**
     * Written by snapshotLocal and read by poll; each snapshot builds a new list and swaps it in
     * whole, so a reader never sees a half-built list.
     */
    private static volatile List<Object[]> localSnapshot = List.of();

    /**
     * True when the player list has anyone in it, including players skipped from the snapshot;
     * poll does no database work while it is false.
     */
    private static volatile boolean viewersPresent;

    /**
     * Updated only by poll, and only after a publish succeeds.
     */
    private static long lastPublishSig;
    private static long lastPublishAt;
    private static final long PUBLISH_HEARTBEAT_MILLIS = 1500;

    /**
     * Counts snapshotLocal calls since the last snapshot.
     */
    private static int snapshotTicks;
    private static long lastCharRefresh;
    private static final long CHAR_REFRESH_MILLIS = 1000;
    /**
     * Per-player character block (race, gender, body type, form, form group, appearance, armor),
     * reread at most once per CHAR_REFRESH_MILLIS and used only by snapshotLocal.
     */
    private static final Map<UUID, Object[]> CHAR_CACHE = new HashMap<>();

    /**
     * Also requires at least one peer, which keeps the IN list built by fetch from being empty.
     */
    public static boolean active() {
        return ShardSync.active() && ShardConfig.get().ghostsEnabled && !ShardConfig.get().ghostPeers.isEmpty();
    }

    static void snapshotLocal(MinecraftServer server) {
        // Converts the configured milliseconds to a call count at 50 ms per tick, with a minimum
        // of 1; for example, 200 gives a snapshot every 4th call, and 30 gives one every call.
        int interval = Math.max(1, ShardConfig.get().ghostUpdateMillis / 50);
        if (++snapshotTicks < interval) return;
        snapshotTicks = 0;

        long now = System.currentTimeMillis();
        // Decided once per snapshot, so every player's character block refreshes in the same pass.
        boolean refreshChar = now - lastCharRefresh >= CHAR_REFRESH_MILLIS;
        if (refreshChar) lastCharRefresh = now;

        List<Object[]> out = new ArrayList<>();
        Set<UUID> present = new HashSet<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Players for which m_5833_ is true are left out of the snapshot and of present.
            if (p.m_5833_()) continue;
            UUID id = p.m_20148_();
            present.add(id);

            Object[] cached = CHAR_CACHE.get(id);
            if (cached == null || refreshChar) {
                cached = readCharacterBlock(p);
                CHAR_CACHE.put(id, cached);
            }
            // Row layout: 0 uuid string, 1 name, 2 dimension id, 3 to 5 x y z as doubles, 6 to 7
            // the two floats, then the seven cached character fields at 8 to 14; publish depends
            // on this order.
            out.add(new Object[]{
                    id.toString(),
                    p.m_36316_().getName(),
                    p.m_9236_().m_46472_().m_135782_().toString(),
                    p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    p.m_146908_(), p.m_146909_(),
                    cached[0], cached[1], cached[2], cached[3], cached[4], cached[5], cached[6]
            });
        }
        // Every present id was just put into the cache, so a larger cache can only mean it holds
        // entries for players who are gone.
        if (CHAR_CACHE.size() > present.size()) {
            CHAR_CACHE.keySet().retainAll(present);
        }
        localSnapshot = out;

        viewersPresent = !server.m_6846_().m_11314_().isEmpty();
    }

    /**
     * Falls back to empty strings and body type 0 when no stats are attached or any read throws;
     * armor is encoded either way.
     */
    private static Object[] readCharacterBlock(ServerPlayer p) {
        String race = "";
        String gender = "";
        int bodyType = 0;
        String form = "";
        String formGroup = "";
        String appearance = "";
        try {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, p).resolve().orElse(null);
            if (stats != null) {
                com.dragonminez.common.stats.character.Character ch = stats.getCharacter();
                race = orEmpty(ch.getRace());
                gender = orEmpty(ch.getGender());
                bodyType = ch.getBodyType();
                form = orEmpty(ch.getActiveForm());
                formGroup = orEmpty(ch.getActiveFormGroup());
                appearance = GhostAppearance.encode(ch);
            }
        } catch (Throwable ignored) {
        }
        return new Object[]{race, gender, bodyType, form, formGroup, appearance, GhostAppearance.encodeArmor(p)};
    }

    /**
     * Publishes, then fetches, inside one retry loop; any failure that is not retried logs and
     * returns without dispatching.
     */
    static void poll() {
        if (!active()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        if (!viewersPresent) return;

        List<Object[]> remote = null;
        int attempt = 1;
        while (true) {
            Connection c = null;
            boolean retry = false;
            try {
                // Called inside the try, so schema errors go through the same deadlock and logging
                // path.
                ensureSchema();
                c = ShardDatabase.borrow();

                // The volatile field is read once, so the signature and the publish use the same
                // list.
                List<Object[]> local = localSnapshot;
                if (!local.isEmpty()) {
                    long sig = snapshotSignature(local);
                    long now = System.currentTimeMillis();
                    // Publishes on any change in content, or else every 1.5 s; a player standing
                    // still is rewritten on the heartbeat, so their updated_at stays inside the 3
                    // s window.
                    if (sig != lastPublishSig || now - lastPublishAt >= PUBLISH_HEARTBEAT_MILLIS) {
                        publish(c, local);
                        // Reached only after publish returns normally; a failed publish leaves the
                        // old signature and time, so the next poll tries again.
                        lastPublishSig = sig;
                        lastPublishAt = now;
                    }
                }

                // Runs even when nothing was published, so viewers still receive peers' ghosts.
                remote = fetch(c);
            } catch (Throwable t) {
                // Retries only while attempt is 1 or 2; a third deadlock, or any other error, ends
                // this poll.
                if (isDeadlock(t) && attempt < DEADLOCK_MAX_ATTEMPTS) {
                    LoggingHandler.sulog.warn("[shard] Ghost exchange deadlock, retry {}/{}.",
                            attempt, DEADLOCK_MAX_ATTEMPTS);
                    retry = true;
                } else {
                    LoggingHandler.sulog.warn("[shard] Ghost exchange failed: {}", t.toString());
                    return;
                }
            } finally {
                // Runs on every attempt, including when borrow threw and c is still null.
                ShardDatabase.release(c);
            }

            if (!retry) break;
            try {
                // Backoff grows linearly: 15 ms after the first failure and 30 ms after the
                // second.
                Thread.sleep(DEADLOCK_BACKOFF_MILLIS * attempt);
                attempt++;
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return;
            }
        }

        final List<Object[]> result = remote == null ? List.of() : remote;
        // Dispatch goes to the server thread because it walks the player list and sends packets.
        server.execute(() -> dispatch(server, result));
    }

    /**
     * Walks the whole cause chain, matching a transaction-rollback exception or any message
     * containing "deadlock", regardless of case.
     */
    private static boolean isDeadlock(Throwable t) {
        for (Throwable e = t; e != null; e = e.getCause()) {
            if (e instanceof SQLTransactionRollbackException) return true;
            String m = e.getMessage();
            if (m != null && m.toLowerCase(Locale.ROOT).contains("deadlock")) return true;
        }
        return false;
    }

    /**
     * Builds one multi-row upsert keyed on the uuid primary key, so a player who turns up on
     * another shard overwrites the old row, including its server_id.
     */
    private static void publish(Connection c, List<Object[]> local) throws SQLException {
        if (local.isEmpty()) return;
        StringBuilder sql = new StringBuilder(
                "INSERT INTO " + table() + " (uuid, name, server_id, dim, x, y, z, yaw, pitch,"
                        + " race, gender, body_type, form, form_group, appearance, armor, updated_at) VALUES ");
        for (int i = 0; i < local.size(); i++) {
            // Sixteen placeholders per row (the 15 row fields plus server_id), with updated_at
            // taken from the database clock.
            sql.append(i == 0 ? "" : ",").append("(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?," + DB_NOW_MILLIS + ")");
        }
        sql.append(" ON DUPLICATE KEY UPDATE name=VALUES(name), server_id=VALUES(server_id), dim=VALUES(dim),")
                .append(" x=VALUES(x), y=VALUES(y), z=VALUES(z), yaw=VALUES(yaw), pitch=VALUES(pitch),")
                .append(" race=VALUES(race), gender=VALUES(gender), body_type=VALUES(body_type), form=VALUES(form),")
                .append(" form_group=VALUES(form_group), appearance=VALUES(appearance), armor=VALUES(armor),")
                .append(" updated_at=VALUES(updated_at)");

        // server_id is bound third, between name and dim, to match the column list, even though
        // row index 2 holds the dimension.
        String self = ShardConfig.get().serverId;
        try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
            int i = 1;
            for (Object[] row : local) {
                ps.setString(i++, (String) row[0]);
                ps.setString(i++, (String) row[1]);
                ps.setString(i++, self);
                ps.setString(i++, (String) row[2]);
                // The casts rely on the row layout from snapshotLocal; a mismatched type throws
                // ClassCastException out of poll.
                ps.setDouble(i++, (double) row[3]);
                ps.setDouble(i++, (double) row[4]);
                ps.setDouble(i++, (double) row[5]);
                ps.setFloat(i++, (float) row[6]);
                ps.setFloat(i++, (float) row[7]);
                ps.setString(i++, (String) row[8]);
                ps.setString(i++, (String) row[9]);
                ps.setInt(i++, (int) row[10]);
                ps.setString(i++, (String) row[11]);
                ps.setString(i++, (String) row[12]);
                ps.setString(i++, (String) row[13]);
                ps.setString(i++, (String) row[14]);
            }
            ps.executeUpdate();
        }
    }

    /**
     * Keeps only the ghosts for which m_11259_ returns null for their UUID, and drops entries
     * whose UUID is null.
     */
    private static List<Object[]> onlyThoseNotHere(MinecraftServer server, List<Object[]> remote) {
        List<Object[]> elsewhere = new ArrayList<>(remote.size());
        for (Object[] g : remote) {
            UUID id = (UUID) g[0];
            if (id != null && server.m_6846_().m_11259_(id) == null) {
                elsewhere.add(g);
            }
        }
        return elsewhere;
    }

    /**
     * Returns null for a null or malformed string instead of throwing.
     */
    private static UUID parseUuid(String raw) {
        try {
            return raw == null ? null : UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static List<Object[]> fetch(Connection c) throws SQLException {
        List<String> peers = ShardConfig.get().ghostPeers;
        StringBuilder in = new StringBuilder();
        // One placeholder per peer; for example, three peers give "?,?,?".
        for (int i = 0; i < peers.size(); i++) in.append(i == 0 ? "?" : ",?");
        List<Object[]> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT uuid, name, dim, x, y, z, yaw, pitch,"
                        + " race, gender, body_type, form, form_group, appearance, armor FROM " + table()
                        + " WHERE server_id IN (" + in + ")"
                        + " AND updated_at > " + DB_NOW_MILLIS + " - " + STALE_MILLIS)) {
            int i = 1;
            for (String p : peers) ps.setString(i++, p);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UUID id = parseUuid(rs.getString(1));
                    // Rows whose uuid does not parse are skipped.
                    if (id == null) continue;
                    // Unlike a snapshot row, index 0 here is a UUID object, and null text columns
                    // become empty strings, so dispatch can cast them directly.
                    out.add(new Object[]{id, rs.getString(2), rs.getString(3),
                            rs.getDouble(4), rs.getDouble(5), rs.getDouble(6),
                            rs.getFloat(7), rs.getFloat(8),
                            orEmpty(rs.getString(9)), orEmpty(rs.getString(10)),
                            rs.getInt(11), orEmpty(rs.getString(12)), orEmpty(rs.getString(13)),
                            orEmpty(rs.getString(14)), orEmpty(rs.getString(15))});
                }
            }
        }
        return out;
    }

    private static void dispatch(MinecraftServer server, List<Object[]> remote) {
        // The radius is at least 16 and is squared as a long; for example, 64 gives 4096.
        int radius = Math.max(16, ShardConfig.get().ghostRadius);
        long radiusSq = (long) radius * radius;

        remote = onlyThoseNotHere(server, remote);

        // Grouping by dimension id means each viewer checks only ghosts in their own dimension.
        Map<Object, List<Object[]>> byDim = new HashMap<>();
        for (Object[] g : remote) {
            byDim.computeIfAbsent(g[2], k -> new ArrayList<>()).add(g);
        }

        for (ServerPlayer viewer : server.m_6846_().m_11314_()) {
            // Built the same way as snapshot row index 2, so the map lookup matches ids written by
            // peers.
            String dim = viewer.m_9236_().m_46472_().m_135782_().toString();
            List<PacketGhosts.Ghost> visible = new ArrayList<>();
            List<Object[]> here = byDim.get(dim);
            if (here != null) {
                for (Object[] g : here) {
                    double dx = (double) g[3] - viewer.m_20185_();
                    double dy = (double) g[4] - viewer.m_20186_();
                    double dz = (double) g[5] - viewer.m_20189_();
                    // Compares squared distances to avoid a square root; with radius 64, an offset
                    // of 30, 0, 40 gives 2500, which is within 4096.
                    if (dx * dx + dy * dy + dz * dz > radiusSq) continue;
                    // Coordinates are narrowed from double to float for the packet.
                    visible.add(new PacketGhosts.Ghost((UUID) g[0], (String) g[1],
                            (float) (double) g[3], (float) (double) g[4], (float) (double) g[5],
                            (float) g[6], (float) g[7],
                            (String) g[8], (String) g[9], (int) g[10], (String) g[11],
                            (String) g[12], (String) g[13], (String) g[14]));
                }
            }
            // An empty list is sent only the first time a viewer has nothing visible, which clears
            // ghosts on their side without a packet on every poll.
            if (visible.isEmpty()) {
                if (EMPTY_SENT.add(viewer.m_20148_())) {
                    NetworkUtils.sendTo(new PacketGhosts(visible), viewer);
                }
                continue;
            }
            // Seeing ghosts again clears the flag, so the next empty result is sent once more.
            EMPTY_SENT.remove(viewer.m_20148_());
            NetworkUtils.sendTo(new PacketGhosts(visible), viewer);
        }
        // Drops flags for players no longer online.
        EMPTY_SENT.retainAll(server.m_6846_().m_11314_().stream()
                .map(Entity::m_20148_).collect(Collectors.toSet()));
    }

    // Viewers that have already been sent an empty ghost list.
    private static final Set<UUID> EMPTY_SENT = ConcurrentHashMap.newKeySet();

    /**
     * Set only after the table and every column migration succeed, so a failed attempt is repeated
     * on the next poll.
     */
    private static volatile boolean ready;

    /**
     * A 31-based rolling hash over every field of every row, in order; equal signatures are
     * treated as no change, and the heartbeat still republishes regardless.
     */
    private static long snapshotSignature(List<Object[]> local) {
        long h = 1125899906842597L;
        for (Object[] row : local) {
            for (Object f : row) {
                h = 31 * h + (f == null ? 0 : f.hashCode());
            }
        }
        return h;
    }

    /**
     * Deletes every row stamped with this server's id; any error is swallowed.
     */
    static void clearOwn() {
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM " + table() + " WHERE server_id = ?")) {
                ps.setString(1, ShardConfig.get().serverId);
                ps.executeUpdate();
            }
        } catch (Throwable ignored) {
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Runs the shared schema setup first, then creates this table; appearance and armor are not in
     * the CREATE, so they are always added by the column checks, which also upgrade older tables.
     */
    private static void ensureSchema() throws SQLException {
        if (ready) return;
        ShardDatabase.ensureSchema();
        Connection c = ShardDatabase.borrow();
        try (Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + table() + " ("
                    + "  uuid CHAR(36) NOT NULL PRIMARY KEY,"
                    + "  name VARCHAR(32) NOT NULL,"
                    + "  server_id VARCHAR(64) NOT NULL,"
                    + "  dim VARCHAR(96) NOT NULL,"
                    + "  x DOUBLE NOT NULL, y DOUBLE NOT NULL, z DOUBLE NOT NULL,"
                    + "  yaw FLOAT NOT NULL, pitch FLOAT NOT NULL,"
                    + "  race VARCHAR(32) NULL, gender VARCHAR(16) NULL, body_type INT NOT NULL DEFAULT 0,"
                    + "  form VARCHAR(64) NULL, form_group VARCHAR(64) NULL,"
                    + "  updated_at BIGINT NOT NULL,"
                    + "  INDEX idx_server (server_id)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            addColumnIfMissing(c, table(), "race", "VARCHAR(32) NULL");
            addColumnIfMissing(c, table(), "gender", "VARCHAR(16) NULL");
            addColumnIfMissing(c, table(), "body_type", "INT NOT NULL DEFAULT 0");
            addColumnIfMissing(c, table(), "form", "VARCHAR(64) NULL");
            addColumnIfMissing(c, table(), "form_group", "VARCHAR(64) NULL");
            addColumnIfMissing(c, table(), "appearance", "VARCHAR(255) NULL");
            addColumnIfMissing(c, table(), "armor", "VARCHAR(255) NULL");
            ready = true;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Turns null into an empty string so character fields are never null.
     */
    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static void addColumnIfMissing(Connection c, String table, String column, String definition)
            throws SQLException {
        ShardDatabase.addColumnIfMissing(c, table, column, definition);
    }
}
