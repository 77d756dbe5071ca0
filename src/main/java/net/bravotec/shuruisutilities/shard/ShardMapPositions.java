package net.bravotec.shuruisutilities.shard;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.commands.player.CommandVanish;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * The live map, publishing where the network's players are.
 *
 * <p>Each open-world periodically writes the positions of its own players
 * into a shared table and removes its rows for players that are no longer
 * publishable.
 *
 * <p>--- What is on the map, and what is not ---
 *
 * <ul>
 *   <li>Only dimensions listed in the configured map dimensions appear.</li>
 *   <li>Spectators are never shown on the map.</li>
 *   <li>A player on vanish is never shown on the map.</li>
 *   <li>{@code su.map.hidden} hides a player from the map.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class ShardMapPositions {

    /** Rows not refreshed within this many seconds are dropped. */
    private static final int STALE_SECONDS = 60;

    public static final String MAP_HIDDEN = "su.map.hidden";

    private ShardMapPositions() {
    }

    // =========================================================
    // --- State -----------------------------------------------

    /** One write at a time -- a slow query must not start a second one. */
    private static final AtomicBoolean WRITING = new AtomicBoolean(false);

    private static int tickTimer;

    /**
     * Set only after the schema CREATE succeeded, so a failed CREATE is
     * retried on the next attempt.
     */
    private static volatile boolean ready;

    private static boolean dbActive() {
        try {
            return ShardConfig.get().enabled;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Positions are published only when sharding and map publishing are both
     * enabled and this shard is an open-world.
     */
    private static boolean publishing() {
        // Any failure reading the config counts as not publishing, so the handlers do nothing
        // instead of throwing on the event bus.
        try {
            ShardConfig.Values v = ShardConfig.get();
            return v.enabled
                    && v.mapPublishEnabled
                    && ShardConfig.role() == ShardConfig.Role.OPENWORLD;
        } catch (Throwable t) {
            return false;
        }
    }

    /** The shared table. */
    private static String table() {
        return ShardConfig.table("map_players");
    }

    /** This shard's id -- the unit a row is reconciled by. */
    private static String self() {
        // Null when the config cannot be read. Every caller returns early on null, so nothing is
        // written or deleted without a shard scope.
        try {
            return ShardConfig.get().serverId;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Ticks between publishes, clamped to at least one second. */
    private static int intervalTicks() {
        int seconds;
        try {
            seconds = ShardConfig.get().mapPublishIntervalSeconds;
        } catch (Throwable t) {
            seconds = 5;
        }
        // Example: 5 seconds gives 100 ticks. Zero or a negative value is raised to 1 second,
        // which is 20 ticks.
        return Math.max(1, seconds) * 20;
    }

    /** The configured whitelist, lowercased once per sweep. */
    private static Set<String> allowedDimensions() {
        // Entries are trimmed and lowercased to match the lowercased dimension ids they are
        // compared against. Null and blank entries are skipped. An empty set keeps every player
        // off the map.
        Set<String> out = new HashSet<>();
        try {
            List<String> list = ShardConfig.get().mapDimensions;
            if (list != null) {
                for (String s : list) {
                    if (s != null && !s.isBlank()) {
                        out.add(s.trim().toLowerCase(Locale.ROOT));
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    // =========================================================
    // --- Lifecycle wiring ------------------------------------

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        try {
            if (APIRegistry.perms != null) {
                // NONE default: everybody shows on the map unless a grant
                // says otherwise.
                APIRegistry.perms.registerPermission(MAP_HIDDEN,
                        DefaultPermissionLevel.NONE,
                        "Hide this player from the public live map");
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.debug(
                    "[shard] Could not register {}: {}", MAP_HIDDEN, t.toString());
        }
        // The first publish comes one full interval after startup.
        tickTimer = 0;
    }

    /**
     * Clear our rows synchronously when the server stops, so a clean shutdown
     * is reflected on the map immediately rather than on the stale clamp.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onServerStopping(ServerStoppingEvent event) {
        if (!publishing()) {
            return;
        }
        String shard = self();
        if (shard == null) {
            return;
        }
        Connection c = null;
        try {
            // The schema is ensured first so this DELETE works even if no publish has run yet.
            ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM " + table() + " WHERE shard = ?")) {
                ps.setString(1, shard);
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            // A missed clear is eventually removed by the stale clamp.
            LoggingHandler.sulog.debug(
                    "[shard] Could not clear map rows on stop: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!publishing()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player instanceof FakePlayer) {
            return;
        }
        // Deletes only a row this shard still owns. After the player's new shard has upserted the
        // same player_uuid under its own id, this delete matches nothing and leaves that row
        // alone.
        deleteOne(player.m_20148_());
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!publishing()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player instanceof FakePlayer) {
            return;
        }
        // Entering a dimension that is not shown on the map removes the row
        // right away instead of waiting for the next sweep.
        String to = event.getTo().m_135782_().toString().toLowerCase(Locale.ROOT);
        // Only moving into a hidden dimension deletes at once. Moving into a shown one waits for
        // the next sweep to add the row.
        if (!allowedDimensions().contains(to)) {
            deleteOne(player.m_20148_());
        }
    }

    private static void deleteOne(UUID id) {
        String shard = self();
        if (shard == null || id == null) {
            return;
        }
        // Runs on the shard executor, never the tick thread. A failure is only logged. The next
        // sweep's delete of absent players, or the stale clamp, removes the row later.
        ShardExecutor.submit(() -> {
            Connection c = null;
            try {
                ensureSchema();
                c = ShardDatabase.borrow();
                try (PreparedStatement ps = c.prepareStatement(
                        "DELETE FROM " + table()
                                + " WHERE player_uuid = ? AND shard = ?")) {
                    ps.setString(1, id.toString());
                    ps.setString(2, shard);
                    ps.executeUpdate();
                }
            } catch (Throwable t) {
                LoggingHandler.sulog.warn(
                        "[shard] Could not remove {} from the map: {}", id, t.toString());
            } finally {
                ShardDatabase.release(c);
            }
        });
    }

    // =========================================================
    // --- Publisher -------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !publishing()) {
            return;
        }
        if (++tickTimer < intervalTicks()) {
            return;
        }
        // The timer restarts even when a write is still running, so a busy sweep is skipped, not
        // queued. The next attempt comes one full interval later.
        tickTimer = 0;
        if (WRITING.get()) {
            return;
        }

        net.minecraft.server.MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        Set<String> allowed = allowedDimensions();
        final String shard = self();
        if (shard == null) {
            return;
        }

        // Snapshot on the tick thread (Player objects live there); write on
        // the shard executor.
        List<Row> batch = new ArrayList<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player instanceof FakePlayer || !isPublishable(player, allowed)) {
                continue;
            }
            // Stored in its original case and clipped to the 64-character column. Only the
            // whitelist comparison lowercases it.
            String dim = player.m_9236_().m_46472_().m_135782_().toString();
            // floor rather than a plain cast, so negative coordinates round down: -0.5 becomes -1,
            // where (int) would give 0.
            int x = (int) Math.floor(player.m_20185_());
            int y = (int) Math.floor(player.m_20186_());
            int z = (int) Math.floor(player.m_20189_());
            short yaw = (short) Math.round(Mth.m_14177_(player.m_146908_()));
            String name = player.m_36316_().getName();
            // A missing or blank name becomes "?". Both strings are clipped to their column
            // widths, 32 and 64.
            batch.add(new Row(player.m_20148_(),
                    clip(name != null && !name.isBlank() ? name : "?", 32),
                    clip(dim, 64), x, y, z, yaw));
        }

        // Set on the tick thread before submitting, so the next tick cannot start a second write.
        // The finally clears it even if write throws.
        WRITING.set(true);
        ShardExecutor.submit(() -> {
            try {
                write(batch, shard);
            } finally {
                WRITING.set(false);
            }
        });
    }

    /** Should this player appear on the public map at all? */
    private static boolean isPublishable(ServerPlayer player, Set<String> allowed) {
        try {
            // Any one of these checks keeps the player off the map.
            if (player.m_5833_()) {
                return false;
            }
            String dim = player.m_9236_().m_46472_().m_135782_()
                    .toString().toLowerCase(Locale.ROOT);
            if (!allowed.contains(dim)) {
                return false;
            }
            if (CommandVanish.isVanished(player.m_20148_())) {
                return false;
            }
            if (APIRegistry.perms != null
                    && APIRegistry.perms.checkPermission(player, MAP_HIDDEN)) {
                return false;
            }
            return true;
        } catch (Throwable t) {
            // Failing closed: a player we could not classify stays off the map.
            return false;
        }
    }

    /**
     * One sweep: upsert whoever is publishing, delete OUR rows that are no
     * longer among them, then drop rows of any shard that went stale.
     *
     * <p>The second statement is scoped to {@code shard = ?} so it never
     * touches another open-world's rows.
     */
    private static void write(List<Row> batch, String shard) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();

            if (!batch.isEmpty()) {
                StringBuilder sql = new StringBuilder(
                        "INSERT INTO " + table()
                    + " (player_uuid, player_name, dimension, x, y, z, yaw,"
                    + " shard, updated_at) VALUES ");
                // One placeholder group per player: three players give three groups and 24
                // parameters. updated_at is filled by the database with NOW(3).
                for (int i = 0; i < batch.size(); i++) {
                    sql.append(i == 0 ? "" : ", ")
                            .append("(?, ?, ?, ?, ?, ?, ?, ?, NOW(3))");
                }
                // player_uuid is the primary key, so a player already on the map, even from
                // another shard, is overwritten here. That includes the shard column, which hands
                // the row over to this shard.
                sql.append(" ON DUPLICATE KEY UPDATE"
                    + " player_name = VALUES(player_name),"
                    + " dimension = VALUES(dimension),"
                    + " x = VALUES(x), y = VALUES(y), z = VALUES(z),"
                    + " yaw = VALUES(yaw),"
                    + " shard = VALUES(shard),"
                    + " updated_at = NOW(3)");
                try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
                    int i = 1;
                    for (Row r : batch) {
                        ps.setString(i++, r.id.toString());
                        ps.setString(i++, r.name);
                        ps.setString(i++, r.dimension);
                        ps.setInt(i++, r.x);
                        ps.setInt(i++, r.y);
                        ps.setInt(i++, r.z);
                        ps.setShort(i++, r.yaw);
                        // Bind order must match the column list above, eight values per row.
                        ps.setString(i++, shard);
                    }
                    ps.executeUpdate();
                }
            }

            // An empty batch means none of our players are publishable, so all of this shard's
            // rows go. A NOT IN () with no values would not be valid SQL.
            if (batch.isEmpty()) {
                try (PreparedStatement ps = c.prepareStatement(
                        "DELETE FROM " + table() + " WHERE shard = ?")) {
                    ps.setString(1, shard);
                    ps.executeUpdate();
                }
            } else {
                // Example: a batch of A and B gives "shard = ? AND player_uuid NOT IN (?, ?)" with
                // three parameters, shard first.
                StringBuilder del = new StringBuilder(
                        "DELETE FROM " + table()
                    + " WHERE shard = ? AND player_uuid NOT IN (");
                for (int i = 0; i < batch.size(); i++) {
                    del.append(i == 0 ? "?" : ", ?");
                }
                del.append(")");
                try (PreparedStatement ps = c.prepareStatement(del.toString())) {
                    int i = 1;
                    ps.setString(i++, shard);
                    for (Row r : batch) {
                        ps.setString(i++, r.id.toString());
                    }
                    ps.executeUpdate();
                }
            }

            // Clamp a row whose shard fell over mid-session.
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM " + table()
                            + " WHERE updated_at < NOW(3) - INTERVAL "
                            + STALE_SECONDS + " SECOND")) {
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn(
                    "[shard] Could not publish {} map position(s): {}",
                    batch.size(), t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * One player's position, captured on the tick thread so the executor never touches the
     * ServerPlayer.
     */
    private record Row(UUID id, String name, String dimension,
                       int x, int y, int z, short yaw) {
    }

    /* ---------------------------- schema ----------------------------- */

    private static void ensureSchema() throws SQLException {
        // ready is not locked, so two threads may both run the CREATE. IF NOT EXISTS makes the
        // second one do nothing.
        if (ready) {
            return;
        }
        ShardDatabase.ensureSchema();
        Connection c = ShardDatabase.borrow();
        try (Statement s = c.createStatement()) {
            s.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS " + table() + " ("
                  + "  player_uuid CHAR(36) NOT NULL PRIMARY KEY,"
                  + "  player_name VARCHAR(32) NOT NULL,"
                  + "  dimension VARCHAR(64) NOT NULL,"
                  + "  x INT NOT NULL,"
                  + "  y INT NOT NULL,"
                  + "  z INT NOT NULL,"
                  + "  yaw SMALLINT NOT NULL,"
                  + "  shard VARCHAR(32) NOT NULL,"
                  + "  updated_at DATETIME(3) NOT NULL,"
                  + "  INDEX idx_map_dimension (dimension),"
                  + "  INDEX idx_map_updated (updated_at)"
                  + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            ready = true;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Cuts to at most max characters: a 40-character name keeps its first 32. Null passes through.
     */
    private static String clip(String s, int max) {
        if (s == null) {
            return null;
        }
        return s.length() <= max ? s : s.substring(0, max);
    }
}
