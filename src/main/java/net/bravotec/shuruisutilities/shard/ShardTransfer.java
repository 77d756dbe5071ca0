package net.bravotec.shuruisutilities.shard;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import io.netty.buffer.Unpooled;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.bravotec.shuruisutilities.economy.EconomyManager;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Moving a player to another server of the network, and a player's entry to and exit from a
 * network server. The origin records where they should land ({@link #expect}), captures their state
 * into the vault and gives up the vault lock, and only then asks the proxy in front of the servers
 * to move them ({@link #connect}). On login a server takes the vault lock, refusing entry while
 * another live server holds it or the database cannot be reached, applies the carried state and
 * places the player, before the other login listeners act on what the state carries. On logout it
 * stores the state and lets the lock go.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class ShardTransfer {

    /** As the one to land beside: land at the destination's spawn. */
    public static final UUID SPAWN_ON_ARRIVAL = new UUID(0L, 0L);

    /** An arrival not used within this long is forgotten. */
    private static final long EXPECT_MILLIS = 60_000L;

    /** The plugin channel on which a server talks to its proxy. */
    private static final ResourceLocation PROXY = new ResourceLocation("bungeecord", "main");

    /** Players whose state is already in the vault for a hop; their logout here saves nothing. */
    private static final Set<UUID> LEAVING = ConcurrentHashMap.newKeySet();

    /** Players whose vault lock this server holds. */
    private static final Set<UUID> OWNED = ConcurrentHashMap.newKeySet();

    /** How long a login waits for the vault before it is refused. */
    private static final long CLAIM_WAIT_MILLIS = 15_000L;

    /** Vault locks and handover requests are looked after every 5 s, well inside the lock timeout. */
    private static final int HEARTBEAT_TICKS = 100;

    private static int ticks;

    private static volatile boolean ready;

    private ShardTransfer() {}

    private static String table() {
        return ShardConfig.table("transfer");
    }

    /** Records that the player will arrive on {@code destServer}, beside {@code arriveBeside} or at spawn. */
    public static void expect(UUID player, String destServer, UUID arriveBeside) {
        // Keyed by the player, so it is written before the vault save that precedes the move.
        ShardExecutor.submit(player, () -> {
            Connection c = null;
            try {
                ensureSchema();
                c = ShardDatabase.borrow();
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table()
                        + " (uuid, dest_server, beside, created_at) VALUES (?, ?, ?, ?)"
                        + " ON DUPLICATE KEY UPDATE dest_server = VALUES(dest_server), beside = VALUES(beside),"
                        + " created_at = VALUES(created_at)")) {
                    ps.setString(1, player.toString());
                    ps.setString(2, destServer);
                    ps.setString(3, arriveBeside == null ? SPAWN_ON_ARRIVAL.toString() : arriveBeside.toString());
                    ps.setLong(4, System.currentTimeMillis());
                    ps.executeUpdate();
                }
            } catch (Throwable t) {
                LoggingHandler.sulog.warn("[shard] Could not record the arrival of {} on {}: {}", player, destServer,
                        t.toString());
            } finally {
                ShardDatabase.release(c);
            }
        });
    }

    /** Moves the player to the named server (server thread). They stay here if their state cannot be stored. */
    public static void connect(ServerPlayer player, String serverId) {
        UUID id = player.m_20148_();
        String name = player.m_36316_().getName();
        MinecraftServer server = player.f_8924_;
        if (!LEAVING.add(id)) return;
        CompoundTag payload;
        try {
            payload = ShardPayload.capture(player);
        } catch (RuntimeException e) {
            LEAVING.remove(id);
            LoggingHandler.sulog.error("[shard] Could not capture {} for the move to {}: {}", name, serverId, e.toString());
            player.m_213846_(Component.m_237113_("Could not move you to " + serverId + ": your data could not be packed.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        ShardExecutor.submit(id, () -> {
            boolean saved = PlayerVault.save(id, name, payload, true);
            server.execute(() -> {
                ServerPlayer p = server.m_6846_().m_11259_(id);
                if (saved) {
                    if (p != null) sendToProxy(p, serverId);
                    return;
                }
                LEAVING.remove(id);
                if (p == null) return;
                // What the capture took out of the world (companions) is put back.
                ShardPayload.apply(p, payload);
                p.m_213846_(Component.m_237113_("Could not move you to " + serverId + ": your data could not be saved.")
                        .m_130940_(ChatFormatting.RED));
            });
        });
    }

    private static void sendToProxy(ServerPlayer player, String serverId) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF("Connect");
            out.writeUTF(serverId);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        LoggingHandler.sulog.info("[shard] Moving {} to {}.", player.m_36316_().getName(), serverId);
        player.f_8906_.m_9829_(new ClientboundCustomPayloadPacket(PROXY,
                new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes.toByteArray()))));
    }

    /**
     * Takes the player's vault on login. HIGHEST, so the state is in place before the LOW and LOWEST
     * listeners complete what it carries (handoffs, companions, pending homes).
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!ShardSync.active() || !(event.getEntity() instanceof ServerPlayer player) || player instanceof FakePlayer) return;
        UUID id = player.m_20148_();
        String name = player.m_36316_().getName();
        String self = ShardConfig.get().serverId;
        PlayerVault.Claim[] claim = new PlayerVault.Claim[1];
        UUID[] beside = new UUID[1];
        // The claim is queued behind this player's earlier saves here, and the login waits for it:
        // nobody may play on before their state is known.
        try {
            ShardExecutor.submit(id, () -> {
                claim[0] = PlayerVault.acquire(id, name);
                if (claim[0].outcome() == PlayerVault.Outcome.ACQUIRED) beside[0] = arrival(id);
            }).get(CLAIM_WAIT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            LoggingHandler.sulog.warn("[shard] The vault claim of {} did not finish: {}", name, e.toString());
        }
        PlayerVault.Claim c = claim[0];
        if (c == null || c.outcome() == PlayerVault.Outcome.UNAVAILABLE) {
            NetKick.disconnect(player.f_8906_, Component.m_237113_(
                    "Your player data cannot be reached right now. Please try again in a moment."));
            return;
        }
        if (c.outcome() == PlayerVault.Outcome.HELD_ELSEWHERE) {
            String heldBy = c.heldBy();
            ShardExecutor.submit(() -> PlayerVault.requestHandover(id, self, heldBy));
            NetKick.disconnect(player.f_8906_, Component.m_237113_(
                    "You are still on " + heldBy + ". Please try again in a few seconds."));
            return;
        }
        OWNED.add(id);
        ShardPayload.Landing landing = null;
        if (c.data() != null) {
            try {
                ShardPayload.apply(player, c.data());
                landing = ShardPayload.readLanding(c.data());
            } catch (RuntimeException e) {
                LoggingHandler.sulog.error("[shard] Could not apply the carried data of {}: {}", name, e.toString());
                // The stored data stays as it is: the claim is let go unsaved, so no logout writes
                // this half-applied state over it.
                OWNED.remove(id);
                ShardExecutor.submit(id, () -> PlayerVault.abandon(id));
                NetKick.disconnect(player.f_8906_, Component.m_237113_(
                        "Your player data could not be loaded. Please try again in a moment."));
                return;
            }
        }
        place(player, beside[0], landing);
        MinecraftServer server = player.f_8924_;
        long starting = EconomyManager.startingBalance();
        ShardExecutor.submit(id, () -> {
            ShardPresence.joined(id, name);
            LeaveAnnounceClaim.recordLogin(id);
            ShardEconomy.attach(id, starting);
            ShardPermissionBridge.prefetch(id);
            server.execute(() -> {
                ServerPlayer p = server.m_6846_().m_11259_(id);
                if (p != null) ShardPermissionBridge.applyOnLogin(p);
                else ShardPermissionBridge.forget(id);
            });
        });
    }

    /** Stores the player's state and lets the lock go; a hop has done that already. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!ShardSync.active() || !(event.getEntity() instanceof ServerPlayer player) || player instanceof FakePlayer) return;
        UUID id = player.m_20148_();
        String name = player.m_36316_().getName();
        // A player refused at login owns nothing here, and their leave is not announced.
        if (!OWNED.remove(id)) return;
        boolean hop = LEAVING.remove(id);
        CompoundTag payload = null;
        if (!hop) {
            try {
                payload = ShardPayload.capture(player);
            } catch (RuntimeException e) {
                LoggingHandler.sulog.error("[shard] Could not capture {} on logout: {}", name, e.toString());
            }
        }
        CompoundTag data = payload;
        MinecraftServer server = player.f_8924_;
        ShardExecutor.submit(id, () -> {
            if (data != null) PlayerVault.save(id, name, data, true);
            else if (!hop) PlayerVault.abandon(id);
            ShardEconomy.detach(id);
            ShardPermissionBridge.forget(id);
            ShardPresence.left(id);
            // A hop is no leave; a quit is announced once across the network.
            if (hop || !LeaveAnnounceClaim.tryClaimLeave(id)) return;
            Component line = Component.m_237110_("multiplayer.player.left", name).m_130940_(ChatFormatting.YELLOW);
            server.execute(() -> server.m_6846_().m_240416_(line, false));
            ShardChat.announceRemote(line);
        });
    }

    /**
     * Writes the vault row of a player this server holds with what they carry now, keeping the lock,
     * for a stack that moved between their inventory and a file written at once (trade escrow,
     * auction): a network login applies the row, so after a crash the stack is in one of them.
     */
    public static void saveInPlace(ServerPlayer player) {
        UUID id = player.m_20148_();
        if (!ShardSync.active() || !OWNED.contains(id) || LEAVING.contains(id)) return;
        String name = player.m_36316_().getName();
        CompoundTag data;
        try {
            data = ShardPayload.captureInPlace(player);
        } catch (RuntimeException e) {
            LoggingHandler.sulog.error("[shard] Could not capture {} for the vault: {}", name, e.toString());
            return;
        }
        ShardExecutor.submit(id, () -> PlayerVault.save(id, name, data, false));
    }

    /** Keeps this server's vault locks fresh and answers other servers' handover requests. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (!ShardSync.active() || event.phase != TickEvent.Phase.END || ++ticks % HEARTBEAT_TICKS != 0) return;
        MinecraftServer server = ShardSync.server();
        if (server == null) return;
        List<UUID> online = new ArrayList<>(OWNED);
        ShardExecutor.submit(() -> {
            PlayerVault.heartbeat(online);
            ShardEconomy.refresh(online, EconomyManager.startingBalance());
            for (UUID id : PlayerVault.pendingHandovers()) {
                server.execute(() -> handOver(server, id));
            }
        });
    }

    /**
     * Another server has the player logging in while this one holds them. A player still playing
     * here keeps their data and the request is dropped; a lock left over from a player already gone
     * is let go, so their next login there succeeds.
     */
    private static void handOver(MinecraftServer server, UUID id) {
        if (server.m_6846_().m_11259_(id) != null) {
            ShardExecutor.submit(id, () -> PlayerVault.clearHandover(id));
            return;
        }
        OWNED.remove(id);
        ShardExecutor.submit(id, () -> PlayerVault.abandon(id));
    }

    /**
     * Takes the arrival the origin recorded for this server: the one to land beside,
     * {@link #SPAWN_ON_ARRIVAL}, or null when nothing was asked.
     */
    private static UUID arrival(UUID player) {
        String self = ShardConfig.get().serverId;
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            String beside = null;
            try (PreparedStatement ps = c.prepareStatement("SELECT beside FROM " + table()
                    + " WHERE uuid = ? AND dest_server = ? AND created_at > ?")) {
                ps.setString(1, player.toString());
                ps.setString(2, self);
                ps.setLong(3, System.currentTimeMillis() - EXPECT_MILLIS);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) beside = rs.getString(1);
                }
            }
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table() + " WHERE uuid = ?")) {
                ps.setString(1, player.toString());
                ps.executeUpdate();
            }
            return beside == null ? null : UUID.fromString(beside);
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not read the arrival of {}: {}", player, t.toString());
            return null;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Puts the player where {@link #arrival} said: beside the named player if they are here, else at
     * spawn. With nothing asked, a carried position in a dimension hosted here is used, else the
     * player stays where the login put them.
     */
    private static void place(ServerPlayer player, UUID beside, ShardPayload.Landing landing) {
        MinecraftServer server = player.f_8924_;
        ServerPlayer other = beside == null || SPAWN_ON_ARRIVAL.equals(beside) ? null : server.m_6846_().m_11259_(beside);
        if (other != null) {
            player.m_8999_(other.m_284548_(), other.m_20185_(), other.m_20186_(), other.m_20189_(),
                    other.m_146908_(), other.m_146909_());
            return;
        }
        if (beside == null && landing != null) {
            ServerLevel level = server.m_129880_(landing.dimension());
            if (level != null && ShardDimensions.hosts(landing.dimension())) {
                player.m_8999_(level, landing.x(), landing.y(), landing.z(), landing.yaw(), landing.pitch());
                return;
            }
        }
        if (beside == null) return;
        ServerLevel overworld = server.m_129783_();
        BlockPos spawn = overworld.m_220360_();
        player.m_8999_(overworld, spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0.0F, 0.0F);
    }

    private static void ensureSchema() throws Exception {
        if (ready) return;
        Connection c = ShardDatabase.borrow();
        try (Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + table() + " ("
                    + "  uuid CHAR(36) NOT NULL PRIMARY KEY,"
                    + "  dest_server VARCHAR(64) NOT NULL,"
                    + "  beside CHAR(36) NOT NULL,"
                    + "  created_at BIGINT NOT NULL"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            ready = true;
        } finally {
            ShardDatabase.release(c);
        }
    }
}
