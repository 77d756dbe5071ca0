package net.bravotec.shuruisutilities.shard;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Polls the shared database for operator state written by other shards.
 *
 * <p>Three bridges share one background thread:
 *
 * <ul>
 *   <li><b>Airdrop</b>, together with the staff bridges, on a fast one-second clock.</li>
 *   <li><b>Staff</b>: the roster, the remote totals and the remote weekly totals.</li>
 *   <li><b>Patreon grants</b>, on a slower five-second clock.</li>
 * </ul>
 *
 * <p>Old rows are pruned from the same fast loop, at most once every ten minutes.
 * The poller only starts when shard sync is active, and stops when the server stops.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class ShardOperatorSync {

    // Poll interval for the airdrop and staff bridges.
    private static final long FAST_MILLIS = 1000L;
    // Poll interval for the Patreon grant bridge.
    private static final long GRANT_MILLIS = 5000L;

    /**
     * Pruning piggybacks on the one-second lane, so this is a lower bound on the gap between
     * prunes, not an exact period.
     */
    private static final long PRUNE_EVERY_MILLIS = 10L * 60L * 1000L;
    private static final long AIRDROP_RETAIN_MILLIS = 10L * 60L * 1000L;
    private static final long STAFF_TOMBSTONE_MILLIS = 24L * 60L * 60L * 1000L;
    /**
     * A count, unlike its neighbours, which are milliseconds; it is passed as the first argument
     * of ShardStaff.pruneWeekly.
     */
    private static final long STAFF_WEEK_RETAIN = 9L;
    /** How long staff weekly notices are kept: 60 days. */
    private static final long STAFF_NOTICE_RETAIN_MILLIS = 60L * 24L * 60L * 60L * 1000L;

    /**
     * Non-null exactly while an executor is running; only start and stop write it, both
     * synchronized, so at most one executor exists.
     */
    private static volatile ScheduledExecutorService poller;
    /**
     * Starts at 0, so the first fast pass, about one second after start, prunes immediately.
     */
    private static volatile long lastPrune;

    private ShardOperatorSync() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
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
        // A second start while running is a no-op.
        if (poller != null) {
            return;
        }
        ScheduledExecutorService e = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "su-shard-operator");
            // Daemon, so the thread cannot hold the JVM open if stop is never reached.
            t.setDaemon(true);
            return t;
        });
        poller = e;
        // The fast lane: an airdrop claimed or a staff action taken on one shard
        // becomes visible to the others within about a second.
        e.scheduleWithFixedDelay(() -> {
            // Each bridge is guarded separately, so one throwing does not skip the ones after it
            // in the same pass.
            guarded("airdrop", ShardAirdrop::poll);
            guarded("staff roster", ShardStaff::pollRoster);
            guarded("staff totals", ShardStaff::refreshRemoteTotals);
            guarded("staff week totals", ShardStaff::refreshRemoteWeekTotals);
            guarded("prune", ShardOperatorSync::maybePrune);
        }, FAST_MILLIS, FAST_MILLIS, TimeUnit.MILLISECONDS);

        // Fixed delay on a single thread: a slow pass pushes back the next one instead of
        // overlapping it, and a stalled fast lane also delays the grant poll.
        e.scheduleWithFixedDelay(
                () -> guarded("patreon grants", ShardPatreonGrants::poll),
                GRANT_MILLIS, GRANT_MILLIS, TimeUnit.MILLISECONDS);
        LoggingHandler.sulog.info(
                "[shard] Operator-state bridges polling: airdrop/staff every {}ms, grants every {}ms.",
                FAST_MILLIS, GRANT_MILLIS);
    }

    private static synchronized void stop() {
        ScheduledExecutorService e = poller;
        // Cleared before shutdown so a later start builds a fresh executor.
        poller = null;
        if (e != null) {
            // Interrupts a poll that is mid-flight.
            e.shutdownNow();
        }
    }

    /**
     * An exception escaping a scheduleWithFixedDelay task would cancel every later run of it, so
     * everything is caught here.
     */
    private static void guarded(String what, Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] {} poll threw: {}", what, t.toString());
        }
    }

    /**
     * Trims the retained rows, at most once every {@link #PRUNE_EVERY_MILLIS}.
     */
    private static void maybePrune() {
        long now = System.currentTimeMillis();
        // Wall clock; if it steps backwards the difference goes negative and pruning pauses until
        // it catches up.
        if (now - lastPrune < PRUNE_EVERY_MILLIS) {
            return;
        }
        // Stamped before pruning, so a prune that throws is not retried for another ten minutes,
        // and an airdrop prune failure skips both staff prunes that round.
        lastPrune = now;
        ShardAirdrop.prune(AIRDROP_RETAIN_MILLIS);
        ShardStaff.pruneTombstones(STAFF_TOMBSTONE_MILLIS);
        ShardStaff.pruneWeekly(STAFF_WEEK_RETAIN, STAFF_NOTICE_RETAIN_MILLIS);
    }
}
