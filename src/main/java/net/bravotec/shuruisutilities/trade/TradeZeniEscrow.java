package net.bravotec.shuruisutilities.trade;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.data.v2.DataManager;

/**
 * Persistent zeni escrow for trades. Each player's staked amount is recorded
 * here and persisted to {@code trade/zeni_escrow.json}.
 */
public final class TradeZeniEscrow {
    private TradeZeniEscrow() {}

    public static class EscrowData {
        /** playerUUID-string -> staked zeni */
        public Map<String, Long> staked = new LinkedHashMap<>();
    }

    private static final Map<UUID, Long> staked = new ConcurrentHashMap<>();
    private static volatile boolean loaded = false;

    private static File file() {
        File dir = new File(ShuruisUtilities.getSUDirectory(), "trade");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, "zeni_escrow.json");
    }

    /**
     * Loads the file once; keys that are not valid UUIDs and null or non-positive amounts are
     * dropped. A missing file leaves escrow empty but still counts as loaded.
     */
    private static synchronized void ensureLoaded() {
        if (loaded) return;
        EscrowData data = DataManager.load(EscrowData.class, file());
        if (data != null && data.staked != null) {
            for (Map.Entry<String, Long> e : data.staked.entrySet()) {
                try {
                    long v = e.getValue() == null ? 0L : e.getValue();
                    if (v > 0) staked.put(UUID.fromString(e.getKey()), v);
                } catch (IllegalArgumentException ignored) {}
            }
        }
        loaded = true;
    }

    /**
     * Rewrites the whole file from the map, omitting non-positive amounts; only synchronized
     * methods call it, so writes do not interleave.
     */
    private static void flush() {
        EscrowData data = new EscrowData();
        for (Map.Entry<UUID, Long> e : staked.entrySet()) {
            if (e.getValue() != null && e.getValue() > 0) {
                data.staked.put(e.getKey().toString(), e.getValue());
            }
        }
        DataManager.save(data, file());
    }

    public static synchronized long staked(UUID player) {
        ensureLoaded();
        Long v = staked.get(player);
        return v == null ? 0L : v;
    }

    public static synchronized boolean has(UUID player) {
        return staked(player) > 0;
    }

    /** Adds {@code amount} to the player's recorded stake; non-positive amounts are ignored. */
    public static synchronized void stake(UUID player, long amount) {
        ensureLoaded();
        if (amount <= 0) return;
        // Adds to any existing stake, so repeated stakes accumulate.
        staked.merge(player, amount, Long::sum);
        flush();
    }

    /**
     * Removes the player's staked entry and returns it, without crediting
     * their wallet.
     */
    public static synchronized long clear(UUID player) {
        ensureLoaded();
        Long v = staked.remove(player);
        flush();
        return v == null ? 0L : v;
    }

    /**
     * Removes both players' stakes in one step and returns them in argument
     * order, without touching wallets.
     */
    public static synchronized long[] clearPair(UUID a, UUID b) {
        // Both removals share one lock and one write, so the file never shows one side cleared
        // while the other is still staked.
        ensureLoaded();
        Long va = staked.remove(a);
        Long vb = staked.remove(b);
        flush();
        return new long[] { va == null ? 0L : va, vb == null ? 0L : vb };
    }
}
