package net.bravotec.shuruisutilities.shard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.bravotec.shuruisutilities.auction.AuctionListing;
import net.bravotec.shuruisutilities.auction.AuctionStore;
import net.bravotec.shuruisutilities.auction.ClaimEntry;
import net.bravotec.shuruisutilities.guilds.ShardGuildBridge;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * The shard layer's master switch and lifecycle. At server start it reads shard.json; when the
 * network is on there, it readies the database and goes {@link #active()}, before the
 * ServerStarted listeners of the other shard classes look. On a single server it stays off and every
 * feature keeps to local behaviour.
 *
 * <p>While active it drives the mailbox and log pollers that no other class runs, once a second on
 * its own thread (they block on the database), and the presence heartbeat from the server tick.
 * The pollers stop on server stopping; the database closes once the server has stopped.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class ShardSync {

    /** Presence rows are refreshed every 5 s, well inside their 15 s freshness. */
    private static final int HEARTBEAT_TICKS = 100;

    private static final long POLL_MILLIS = 1_000L;

    /** How long a stop waits for queued saves. */
    private static final long STOP_WAIT_MILLIS = 10_000L;

    /** A poller run once a second; it may block on the database and may throw. */
    private interface Poller {
        void poll() throws Exception;
    }

    private static volatile boolean active = false;

    private static volatile MinecraftServer server;

    private static ScheduledExecutorService poller;

    private static int ticks;

    /** Poll rounds since start. */
    private static volatile int polls;

    private ShardSync() {}

    /** True while this server runs as part of a shard network. */
    public static boolean active() {
        return active;
    }

    static MinecraftServer server() {
        return server;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerStarting(ServerStartingEvent event) {
        server = event.getServer();
        ShardConfig.Values v = ShardConfig.reload();
        if (!v.enabled) {
            LoggingHandler.sulog.info("[shard] Not part of a network (shard.json: enabled is false).");
            return;
        }
        try {
            // Blocking here is deliberate: nobody can join before the vault table exists.
            ShardDatabase.ensureSchema();
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] The shard database could not be reached ({}); this server runs on its own.",
                    t.toString());
            return;
        }
        active = true;
        ticks = 0;
        polls = 0;
        List<Poller> pollers = new ArrayList<>();
        ShardChat.start();
        pollers.add(ShardChat::poll);
        pollers.add(ShardStateSync::poll);
        pollers.add(ShardMessage::poll);
        pollers.add(ShardTpa::poll);
        pollers.add(ShardCommandForward::poll);
        pollers.add(ShardInvView::poll);
        pollers.add(ShardWarps::pollGlobal);
        pollers.add(ShardSync::pollGuilds);
        pollers.add(ShardSync::pollPermissions);
        poller = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "su-shard-poll");
            t.setDaemon(true);
            return t;
        });
        poller.scheduleWithFixedDelay(() -> {
            polls++;
            for (Poller p : pollers) {
                if (!active) return;
                try {
                    p.poll();
                } catch (Throwable t) {
                    LoggingHandler.sulog.warn("[shard] Poll failed: {}", t.toString());
                }
            }
        }, POLL_MILLIS, POLL_MILLIS, TimeUnit.MILLISECONDS);
        // Ghosts move, so twin servers exchange them as often as shard.json asks.
        if (ShardGhosts.active()) {
            long every = Math.max(50L, v.ghostUpdateMillis);
            poller.scheduleWithFixedDelay(ShardGhosts::poll, every, every, TimeUnit.MILLISECONDS);
        }
        LoggingHandler.sulog.info("[shard] Joined the network as '{}'.", v.serverId);
    }

    /**
     * The permission tree is joined once the permission system has started with the server, and the
     * local auction house is carried into the shared one (ShardAuction imports each listing once).
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        if (!active) return;
        ShardPermissionBridge.bootstrap();
        AuctionStore local = AuctionStore.get(event.getServer());
        List<AuctionListing> listings = new ArrayList<>(local.allListings());
        Map<UUID, List<ClaimEntry>> claims = local.allClaims();
        if (!listings.isEmpty() || !claims.isEmpty()) ShardExecutor.submit(() -> ShardAuction.importLocal(listings, claims));
    }

    private static void pollGuilds() {
        if (!ShardGuilds.active()) return;
        List<ShardGuilds.Change> changes = ShardGuilds.poll();
        MinecraftServer s = server;
        if (!changes.isEmpty() && s != null) s.execute(() -> ShardGuildBridge.applyRemoteChanges(changes));
    }

    /** Players' rows every second; the shared tree, which is larger, every fifth. */
    private static void pollPermissions() {
        ShardPermissionBridge.Incoming incoming = ShardPermissionBridge.poll(polls % 5 == 0);
        MinecraftServer s = server;
        if (incoming != null && s != null) s.execute(() -> ShardPermissionBridge.apply(incoming));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (!active || event.phase != TickEvent.Phase.END) return;
        MinecraftServer s = server;
        if (s == null) return;
        if (ShardGhosts.active()) ShardGhosts.snapshotLocal(s);
        if (++ticks % HEARTBEAT_TICKS != 0) return;
        // The list is read here, on the server thread; the writes happen in the background.
        List<ShardPresence.Located> online = new ArrayList<>();
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            online.add(new ShardPresence.Located(p.m_20148_(), p.m_36316_().getName(), null));
        }
        ShardExecutor.submit(() -> ShardPresence.refresh(online));
    }

    /** The pollers stop first; the switch stays on until the players' logouts have been saved. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerStopping(ServerStoppingEvent event) {
        if (poller != null) poller.shutdownNow();
        poller = null;
        // Twin servers stop drawing this server's players at once rather than when the rows go stale.
        if (ShardGhosts.active()) ShardExecutor.submit(ShardGhosts::clearOwn);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        if (!active) return;
        // The vault saves of the players who just left, and the credits still queued, must land
        // before the pool closes.
        ShardExecutor.flush(STOP_WAIT_MILLIS);
        ShardEconomy.flushCredits(STOP_WAIT_MILLIS);
        active = false;
        ShardPermissionBridge.shutdown();
        ShardDatabase.shutdown();
        server = null;
    }
}
