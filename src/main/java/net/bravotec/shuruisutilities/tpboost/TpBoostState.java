package net.bravotec.shuruisutilities.tpboost;

import com.dragonminez.common.events.DMZEvent;

import java.io.File;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.bravotec.dev.sdu.util.TpMath;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.config.PoposLimits;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.shard.NetworkUptimeClock;
import net.bravotec.shuruisutilities.shard.ShardExecutor;
import net.bravotec.shuruisutilities.shard.ShardStateSync;
import net.bravotec.shuruisutilities.shard.ShardSync;
import net.bravotec.shuruisutilities.shrine.ShrinePlayerData;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * The global timed TP-gain boost and the single place TP gain is multiplied.
 *
 * One percent + expiry, server-side, cross-shard (via {@link ShardStateSync} key {@value #SHARD_KEY}, data-dir persisted).
 * Downtime is compensated by pushing the expiry forward instead of letting the boost run out while the server is down.
 *
 * Boosts stack multiplicatively: the global boost ({@link #isGlobalActive()} + its %) and every non-expired personal
 * {@link ShrinePlayerData.TpBuff} the player holds. Gated by the TpBoost module.
 */
public final class TpBoostState {
    private TpBoostState() {}

    /** Persisted snapshot for the data-dir file. */
    public static class GlobalData {
        public double percentBoost = 0.0;
        public long expiryEpochMillis = 0L;
        public long lastAliveEpochMillis = 0L;
    }

    private static double globalPercent = 0.0;
    private static long globalExpiry = 0L;
    private static long lastAlive = 0L;
    /**
     * A gap between the last heartbeat and boot larger than this counts as an outage; anything up
     * to it is treated as a normal restart.
     */
    private static final long PAUSE_THRESHOLD_MS = 60_000L;
    /**
     * 300 ticks × 50ms = 15s, so after a crash the measured gap overstates the real downtime by at
     * most about that much.
     */
    private static final int BEAT_INTERVAL_TICKS = 300; // ~15s at 20 TPS
    private static int beatTicks = 0;
    private static boolean bootAdjusted = false;
    private static boolean listenerRegistered = false;

    private static final String SHARD_KEY = "tpboost.global";
    private static boolean shardRegistered = false;

    private static File saveFile() { return new File(ShuruisUtilities.getSUDirectory(), "tpboost.json"); }

    /** Load persisted state, register for cross-shard sync + the TP gain listener. Call on server start. */
    public static void init() {
        // init runs on every server start, but the listener must be registered only once per JVM,
        // or each TP gain would be boosted again per registration.
        if (!listenerRegistered) {
            MinecraftForge.EVENT_BUS.register(TpBoostState.class);
            listenerRegistered = true;
        }
        load(); // adopt the persisted snapshot immediately
        registerShardSync();
        bootAdjusted = false; // re-run downtime compensation once
        beatTicks = 0;
    }

    /** Share the boost cross-shard under {@value #SHARD_KEY}; adopted state is saved locally. */
    private static void registerShardSync() {
        // Like the listener, the sync hooks are registered once per JVM even across several server
        // starts.
        if (shardRegistered) return;
        shardRegistered = true;
        ShardStateSync.register(SHARD_KEY,
                () -> {
                    CompoundTag t = new CompoundTag();
                    t.m_128347_("percent", globalPercent);
                    t.m_128356_("expiry", globalExpiry);
                    return t;
                },
                t -> {
                    if (t == null) return;
                    // Only percent and expiry travel between shards; lastAlive stays local.
                    globalPercent = t.m_128459_("percent");
                    globalExpiry = t.m_128454_("expiry");
                    save();
                });
    }

    /** Load (or default) the global state from the data-dir file. */
    public static void load() {
        // With no usable file everything falls back to zero, and an expiry of 0 reads as inactive.
        GlobalData d = DataManager.load(GlobalData.class, saveFile());
        if (d != null) {
            globalPercent = d.percentBoost;
            globalExpiry = d.expiryEpochMillis;
            lastAlive = d.lastAliveEpochMillis;
        } else {
            globalPercent = 0.0;
            globalExpiry = 0L;
            lastAlive = 0L;
        }
    }

    public static void save() {
        GlobalData d = new GlobalData();
        d.percentBoost = globalPercent;
        d.expiryEpochMillis = globalExpiry;
        d.lastAliveEpochMillis = lastAlive;
        DataManager.save(d, saveFile());
    }

    /** Heartbeat + downtime compensation, called every server tick (see {@link ModuleTpBoost}). */
    public static void onServerTick() {
        if (!bootAdjusted) {
            try {
                // The compensation is attempted once per init. A failure still sets bootAdjusted,
                // so it is not retried every tick.
                applyDowntimePause();
            } catch (Throwable t) {
                LoggingHandler.sulog.warn("[TpBoost] Downtime compensation failed: {}", t.toString());
            }
            bootAdjusted = true;
            // Resetting the counter here places the first heartbeat 15s after the boot adjustment.
            beatTicks = 0;
            return;
        }
        if (++beatTicks < BEAT_INTERVAL_TICKS) return;
        beatTicks = 0;
        beat();
    }

    /** Stamp the heartbeat (offloaded to the shard executor when sharded). */
    private static void beat() {
        // When sharded, the local lastAlive is not touched; the network uptime clock is the
        // reference instead.
        if (ShardSync.active()) {
            ShardExecutor.submit(() -> NetworkUptimeClock.beat()); // the shared network uptime clock
        } else {
            lastAlive = System.currentTimeMillis();
            save();
        }
    }

    /** Push the boost expiry forward by the outage since the uptime clock ({@link NetworkUptimeClock} when sharded) was last alive;
     *  when sharded, only the shard that wins the per-outage claim applies it. */
    private static void applyDowntimePause() {
        boolean sharded = ShardSync.active();
        long now, alive;
        if (sharded) {
            now = NetworkUptimeClock.now();
            // No stamp is written here. Because bootAdjusted is set afterwards, compensation is
            // skipped for this boot.
            if (now <= 0L) return; // no DB clock yet
            alive = NetworkUptimeClock.lastAlive();
        } else {
            now = System.currentTimeMillis();
            // An unset local heartbeat maps to -1 so that it takes the first-boot path below.
            alive = lastAlive > 0L ? lastAlive : -1L;
        }
        if (alive <= 0L) { stampAlive(sharded, now); return; } // first boot: start the uptime clock
        long gap = now - alive;
        if (gap <= PAUSE_THRESHOLD_MS) { stampAlive(sharded, now); return; } // normal restart
        // The claim is keyed by the last-alive stamp, so one outage is compensated by one shard
        // only.
        boolean apply = !sharded || NetworkUptimeClock.claimOutage(alive); // exactly-once across the shards
        if (!apply) return; // another shard already applied this outage's pause
        // Only a boost still running at the last heartbeat is extended. E.g. alive=T,
        // expiry=T+600s, boot at T+300s: the gap is 300s, so expiry becomes T+900s and 600s
        // remain, as at the last beat.
        if (globalPercent > 0 && globalExpiry > alive) {
            globalExpiry += gap;
            save();
            if (sharded) ShardStateSync.forcePublish(SHARD_KEY); // share the new expiry to all shards
            LoggingHandler.sulog.info("[TpBoost] Network was down about {}s; pushed the global boost expiry forward to preserve its remaining time.", gap / 1000);
        }
        // When sharded, a lost claim leaves stamping to the regular heartbeat.
        if (!sharded) { lastAlive = now; save(); }
    }

    /** Stamp the uptime clock on a clean server stop so a quick restart isn't read as an outage. */
    public static void markCleanStop() {
        try {
            if (ShardSync.active()) NetworkUptimeClock.beat();
            else { lastAlive = System.currentTimeMillis(); }
        } catch (Throwable t) {
            LoggingHandler.sulog.debug("[TpBoost] Clean-stop stamp failed: {}", t.toString());
        }
    }

    /** Stamp the shared DB clock when sharded, otherwise the local heartbeat. */
    private static void stampAlive(boolean sharded, long now) {
        if (sharded) NetworkUptimeClock.beat();
        else { lastAlive = now; save(); }
    }

    // ---- the boost (shard-synced) ------------------------------------------------------------

    /** The time every shard agrees on: this node's wall clock plus the sensed offset to the DB clock, so the
     *  shared expiry ends at the same moment on every shard. */
    private static long sharedNow() {
        return System.currentTimeMillis() + ShardStateSync.dbClockOffsetMillis();
    }

    public static boolean isGlobalActive() {
        // Both conditions are required; clearGlobal zeroes both fields.
        return globalExpiry > sharedNow() && globalPercent > 0;
    }

    public static double globalPercent() { return globalPercent; }
    public static long globalExpiry() { return globalExpiry; } // epoch-millis
    public static long globalSecondsLeft() {
        if (!isGlobalActive()) return 0L;
        // Integer division truncates, e.g. 1999ms left reads as 1s.
        return Math.max(0L, (globalExpiry - sharedNow()) / 1000L);
    }

    /** Set the global boost: percent for durationSeconds from now. */
    public static void setGlobal(double percent, long durationSeconds) {
        globalPercent = percent;
        // The expiry is based on sharedNow so it compares against the same clock isGlobalActive
        // uses.
        globalExpiry = sharedNow() + durationSeconds * 1000L;
        save();
    }

    /** Clear the global boost. */
    public static void clearGlobal() {
        globalPercent = 0.0;
        globalExpiry = 0L;
        save();
    }

    // ---- personal tp buffs --------------------------------------------

    /** Combined personal TP-gain multiplier for a player: the product of every non-expired personal
     *  {@link ShrinePlayerData.TpBuff} on their shrine record (1.0 with none). */
    public static double personalFactor(Player player) {
        double f = 1.0;
        // Personal buffs are judged against this node's own clock, not sharedNow.
        long now = System.currentTimeMillis();
        for (ShrinePlayerData.TpBuff b : ShrinePlayerData.getTps(player).values()) {
            // Buffs compound, e.g. 50% and 20% give 1.5 × 1.2 = 1.8.
            if (b.expiry > now) f *= 1.0 + b.percent / 100.0;
        }
        return f;
    }

    /**
     * Apply the combined boost to a TP gain: the global boost (if active) and each personal
     * {@link ShrinePlayerData.TpBuff} the player holds multiply together. Runs at low priority;
     * leaves the gain untouched when the factor is 1.0.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onTpGain(DMZEvent.TPGainEvent event) {
        try {
            if (!PoposLimits.moduleActive("TpBoost")) return; // module off = no boost applied
            Player player = event.getPlayer();
            if (player == null) return;
            double factor = 1.0;
            if (isGlobalActive()) {
                // A global 100% with a personal factor of 1.5 gives 2.0 × 1.5 = 3.0.
                factor *= 1.0 + (globalPercent / 100.0);
            }
            factor *= personalFactor(player); // every personal TpBuff multiplies in
            // When the factor is exactly 1.0 the gain is left as earlier listeners set it.
            if (factor == 1.0) return;
            event.setTpGain(TpMath.scaleGain(event.getTpGain(), factor));
        } catch (Throwable t) {
            // A failure leaves the gain as it was instead of letting the exception escape the
            // event.
            LoggingHandler.sulog.debug("[TpBoost] TP gain multiply failed: {}", t.toString());
        }
    }
}
