package net.bravotec.shuruisutilities.shard;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Where the shard layer's blocking database work runs, so the server thread never waits on the
 * network. Tasks given a player's id run one after another in the order given (a vault save before
 * the read that confirms it); unkeyed tasks run as threads are free. A failing task is logged and
 * does not stop the ones after it.
 */
public final class ShardExecutor {

    private static final int THREADS = 4;

    private static final AtomicInteger NEXT = new AtomicInteger();

    private static final ScheduledExecutorService POOL = Executors.newScheduledThreadPool(THREADS, r -> {
        Thread t = new Thread(r, "su-shard-" + NEXT.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    /** Tasks queued and not yet finished. */
    private static final AtomicInteger PENDING = new AtomicInteger();

    /** The last task queued per player; the next one for that player starts after it. */
    private static final Map<UUID, CompletableFuture<Void>> TAILS = new HashMap<>();

    private ShardExecutor() {}

    public static void submit(Runnable task) {
        PENDING.incrementAndGet();
        POOL.execute(() -> run(task));
    }

    /** Runs after every task queued earlier under the same key. */
    public static CompletableFuture<Void> submit(UUID key, Runnable task) {
        synchronized (TAILS) {
            CompletableFuture<Void> prev = TAILS.getOrDefault(key, CompletableFuture.completedFuture(null));
            PENDING.incrementAndGet();
            CompletableFuture<Void> next = prev.thenRunAsync(() -> run(task), POOL);
            TAILS.put(key, next);
            // The chain is dropped once it has run out, so the map holds only players with work queued.
            next.whenComplete((v, t) -> {
                synchronized (TAILS) {
                    TAILS.remove(key, next);
                }
            });
            return next;
        }
    }

    /** Queues the task under the key once the delay has passed. */
    public static void submitLater(UUID key, long delayMillis, Runnable task) {
        POOL.schedule(() -> submit(key, task), delayMillis, TimeUnit.MILLISECONDS);
    }

    /** Waits until every queued task has finished, or the time is up (server stop). */
    static void flush(long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (PENDING.get() > 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static void run(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] A background task failed: {}", t.toString(), t);
        } finally {
            PENDING.decrementAndGet();
        }
    }
}
