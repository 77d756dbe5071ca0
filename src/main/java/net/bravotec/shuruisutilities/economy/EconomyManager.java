package net.bravotec.shuruisutilities.economy;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.shard.ShardEconomy;
import net.bravotec.shuruisutilities.tasks.TaskProgressEvents;

/**
 * The Zeni store every module pays and charges through. On a single server the balances live in
 * {@code economy.json} in the SU folder; when the shard network is on, every call goes to the
 * shared ledger through {@link ShardEconomyBridge} instead, so a balance is the same on every
 * server. A player with no account reads as {@link #startingBalance()}, and no balance ever goes
 * below zero.
 */
public final class EconomyManager {

    private EconomyManager() {}

    /** Zeni a new account starts with. */
    private static final long STARTING_BALANCE = 0L;
    private static final String CURRENCY_NAME = "Zeni";

    /** The file's form: player UUID string to balance. */
    public static class BalanceData {
        public Map<String, Long> balances = new LinkedHashMap<>();
    }

    private static final Map<UUID, Long> balances = new LinkedHashMap<>();
    private static boolean loaded;

    private static File file() {
        return new File(ShuruisUtilities.getSUDirectory(), "economy.json");
    }

    /** Reads the local balances afresh (each server start). */
    public static synchronized void load() {
        balances.clear();
        BalanceData data = DataManager.load(BalanceData.class, file());
        if (data != null && data.balances != null) {
            for (Map.Entry<String, Long> e : data.balances.entrySet()) {
                try {
                    if (e.getValue() != null) balances.put(UUID.fromString(e.getKey()), Math.max(0, e.getValue()));
                } catch (IllegalArgumentException ignored) {
                    // a key that is not a UUID is no account
                }
            }
        }
        loaded = true;
        // Joining a network: local balances the shared ledger has never seen are carried over once.
        if (ShardEconomyBridge.shared()) ShardEconomy.importLocal(new LinkedHashMap<>(balances));
    }

    public static synchronized void save() {
        if (!loaded) return;
        BalanceData data = new BalanceData();
        for (Map.Entry<UUID, Long> e : balances.entrySet()) data.balances.put(e.getKey().toString(), e.getValue());
        DataManager.save(data, file());
    }

    /** Modules that pay before the economy module has started still read the stored balances. */
    private static void ensureLoaded() {
        if (!loaded) load();
    }

    public static long startingBalance() {
        return STARTING_BALANCE;
    }

    public static String currencyName() {
        return CURRENCY_NAME;
    }

    /** An amount as players read it, for example "1,250 Zeni". */
    public static String format(long amount) {
        return String.format(Locale.ROOT, "%,d %s", amount, CURRENCY_NAME);
    }

    public static long getBalance(UUID player) {
        if (ShardEconomyBridge.shared()) return ShardEconomyBridge.balance(player);
        synchronized (EconomyManager.class) {
            ensureLoaded();
            return balances.getOrDefault(player, STARTING_BALANCE);
        }
    }

    /** Replaces the balance; a negative value is stored as zero. */
    public static void setBalance(UUID player, long amount) {
        if (ShardEconomyBridge.shared()) {
            ShardEconomyBridge.set(player, amount);
            return;
        }
        synchronized (EconomyManager.class) {
            ensureLoaded();
            balances.put(player, Math.max(0, amount));
            // Written at once, so Zeni paid out before a crash is not paid again.
            save();
        }
    }

    /** Adds the delta (negative takes), flooring the balance at zero; returns the new balance. */
    public static long add(UUID player, long delta) {
        if (ShardEconomyBridge.shared()) return ShardEconomyBridge.add(player, delta);
        synchronized (EconomyManager.class) {
            ensureLoaded();
            long now = Math.max(0, balances.getOrDefault(player, STARTING_BALANCE) + delta);
            balances.put(player, now);
            save();
            return now;
        }
    }

    /** Zeni the player earned in play (rewards, bounties): added, and counted toward their earning tasks. */
    public static long earn(UUID player, long amount) {
        long now = add(player, amount);
        if (amount > 0) TaskProgressEvents.onZeniEarned(player, amount);
        return now;
    }

    /**
     * Takes the amount only when the balance covers it; false changes nothing. A negative amount
     * is refused, so a spend can never add Zeni.
     */
    public static boolean trySpend(UUID player, long amount) {
        if (amount < 0) return false;
        if (ShardEconomyBridge.shared()) return ShardEconomyBridge.trySpend(player, amount);
        synchronized (EconomyManager.class) {
            ensureLoaded();
            long balance = balances.getOrDefault(player, STARTING_BALANCE);
            if (balance < amount) return false;
            if (amount == 0) return true;
            balances.put(player, balance - amount);
            save();
            return true;
        }
    }

    /** Every account with its balance (on the network, the richest 500). */
    public static Map<UUID, Long> allBalances() {
        if (ShardEconomyBridge.shared()) return ShardEconomyBridge.all();
        synchronized (EconomyManager.class) {
            ensureLoaded();
            return new LinkedHashMap<>(balances);
        }
    }
}
