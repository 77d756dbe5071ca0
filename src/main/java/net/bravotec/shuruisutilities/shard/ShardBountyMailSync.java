package net.bravotec.shuruisutilities.shard;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.bounty.BountyAllies;
import net.bravotec.shuruisutilities.bounty.BountyManager;
import net.bravotec.shuruisutilities.bounty.ModuleBounty;
import net.bravotec.shuruisutilities.core.misc.Translator;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Drives the polling bridges for bounties, allies, and mail.
 * <p>
 * <b>Bounties + allies</b> are polled once a second on a background thread and applied to the
 * in-memory caches on the server thread.
 * <p>
 * <b>Mail</b> is polled every 2s and ONLY pings recipients that are currently online on this
 * shard.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class ShardBountyMailSync {

    private static final long POLL_MILLIS = 1_000L;
    private static final long MAIL_POLL_MILLIS = 2_000L;
    private static final long PRUNE_EVERY_MILLIS = 10 * 60_000L;

    /** Claimed mail older than this is pruned. */
    private static final long MAIL_RETAIN_MILLIS = 24L * 60 * 60 * 1000;
    /** Undelivered mail older than this is swept. */
    private static final long MAIL_INFLIGHT_MILLIS = 60_000L;
    /** Claimed bounties older than this are pruned. */
    private static final long BOUNTY_TOMBSTONE_MILLIS = 24L * 60 * 60 * 1000;
    /** Payout rows older than this are pruned. */
    private static final long PAYOUT_RETAIN_MILLIS = 7L * 24 * 60 * 60 * 1000;

    private static volatile ScheduledExecutorService poller;

    private ShardBountyMailSync() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // No executor is created if shard sync is inactive when the server starts.
        if (!ShardSync.active()) {
            return;
        }
        start();
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        stop();
    }

    private static synchronized void start() {
        // Calling start() a second time keeps the existing executor.
        if (poller != null) {
            return;
        }
        ScheduledExecutorService e = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "su-shard-bounty-mail");
            // A daemon thread does not keep the JVM alive on shutdown.
            t.setDaemon(true);
            return t;
        });
        poller = e;
        // One thread, two loops: bounties+allies (plus pruning) share a 1s loop,
        // mail runs on its own 2s loop.
        e.scheduleWithFixedDelay(() -> {
            try { pollBounties(); } catch (Throwable t) { LoggingHandler.sulog.warn("[shard] Bounty poll threw: {}", t.toString()); }
            try { pollAllies(); } catch (Throwable t) { LoggingHandler.sulog.warn("[shard] Ally poll threw: {}", t.toString()); }
            try { maybePrune(); } catch (Throwable t) { LoggingHandler.sulog.warn("[shard] Bounty/mail prune threw: {}", t.toString()); }
        }, POLL_MILLIS, POLL_MILLIS, TimeUnit.MILLISECONDS);
        e.scheduleWithFixedDelay(() -> {
            try { pollMail(); } catch (Throwable t) { LoggingHandler.sulog.warn("[shard] Mail poll threw: {}", t.toString()); }
        }, MAIL_POLL_MILLIS, MAIL_POLL_MILLIS, TimeUnit.MILLISECONDS);
        LoggingHandler.sulog.info("[shard] Bounty and ally bridges polling every {}ms; mail pings every {}ms.",
                POLL_MILLIS, MAIL_POLL_MILLIS);
    }

    private static synchronized void stop() {
        ScheduledExecutorService e = poller;
        poller = null;
        if (e != null) {
            // shutdownNow interrupts a poll that is still running.
            e.shutdownNow();
        }
        // Resetting the cursor makes the next start snap to the current max id instead of
        // replaying mail sent while stopped.
        mailCursor = -1L;
    }

    private static void pollBounties() {
        if (!ShardBounties.active()) {
            return;
        }
        BountyManager mgr = ModuleBounty.getManager();
        if (mgr == null) {
            return;
        }
        // The database read happens off the server thread. The changes are applied later through
        // server.execute.
        List<ShardBounties.Change> changes = ShardBounties.poll();
        if (changes.isEmpty()) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no server, the fetched changes are dropped, and poll() has already moved its cursor
        // past them.
        if (server != null) {
            server.execute(() -> mgr.applyRemoteChanges(changes));
        }
    }

    private static void pollAllies() {
        if (!ShardBountyAllies.active()) {
            return;
        }
        List<ShardBountyAllies.Change> changes = ShardBountyAllies.poll();
        if (changes.isEmpty()) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            // Apply on the server thread.
            server.execute(() -> BountyAllies.applyRemoteChanges(changes));
        }
    }

    /** Highest mail id seen so far; -1 until the first poll after start. */
    private static volatile long mailCursor = -1L;

    private static void pollMail() {
        if (!ShardMail.active()) {
            return;
        }
        if (mailCursor < 0L) {
            // First tick after start: just snap the cursor to the current max id and don't replay history.
            mailCursor = ShardMail.maxId();
            return;
        }
        ShardMail.NewMail news = ShardMail.pollNew(mailCursor);
        // The cursor advances before delivery. Recipients who are offline now are not pinged on a
        // later poll.
        mailCursor = news.highestId();
        if (news.recipients().isEmpty()) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        // Player lookups and chat output run on the server thread.
        server.execute(() -> {
            for (String uuid : news.recipients()) {
                ServerPlayer p = findOnline(server, uuid);
                if (p == null) {
                    continue;
                }
                ChatOutputHandler.chatConfirmation(p.m_20203_(),
                        Translator.format("You have new mail. Use /mail to read."));
            }
        });
    }

    private static ServerPlayer findOnline(MinecraftServer server, String uuid) {
        try {
            return server.m_6846_().m_11259_(UUID.fromString(uuid));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Starts at 0, so the first loop run prunes immediately.
     */
    private static volatile long lastPrune;

    private static void maybePrune() {
        long now = System.currentTimeMillis();
        // Limits pruning to once per 10 minutes, even though this check runs every second.
        if (now - lastPrune < PRUNE_EVERY_MILLIS) {
            return;
        }
        lastPrune = now;
        ShardBounties.pruneClaimed(BOUNTY_TOMBSTONE_MILLIS);
        ShardBounties.prunePayouts(PAYOUT_RETAIN_MILLIS);
        // Ally pairs are kept for 3 days (259,200,000 ms).
        ShardBountyAllies.prune(BountyAllies.PARTY_WINDOW_MILLIS);
        ShardMail.sweepUndelivered(MAIL_INFLIGHT_MILLIS);
        ShardMail.pruneClaimed(MAIL_RETAIN_MILLIS);
    }
}
