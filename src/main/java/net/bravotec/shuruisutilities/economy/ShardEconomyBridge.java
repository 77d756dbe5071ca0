/*
 * Forwards each ledger call to ShardEconomy's static methods. It passes
 * EconomyManager.startingBalance() on every call that reads or changes one player's account, while
 * shared() and all() pass no starting value.
 */
package net.bravotec.shuruisutilities.economy;

import java.util.Map;
import java.util.UUID;

import net.bravotec.shuruisutilities.shard.ShardEconomy;

/**
 * Thin wrapper around the shared {@link ShardEconomy} ledger; new accounts are
 * seeded with {@link EconomyManager#startingBalance()}.
 */
final class ShardEconomyBridge {
    /**
     * Static-only holder; the private constructor blocks instances.
     */
    private ShardEconomyBridge() {
    }

    /**
     * Reports whether the shared ledger is active, as ShardEconomy.active() decides.
     */
    static boolean shared() {
        return ShardEconomy.active();
    }

    static long balance(UUID player) {
        return ShardEconomy.balance(player, EconomyManager.startingBalance());
    }

    static long add(UUID player, long delta) {
        return ShardEconomy.add(player, delta, EconomyManager.startingBalance());
    }

    static boolean trySpend(UUID player, long amount) {
        return ShardEconomy.trySpend(player, amount, EconomyManager.startingBalance());
    }

    static void set(UUID player, long amount) {
        ShardEconomy.set(player, amount, EconomyManager.startingBalance());
    }

    static Map<UUID, Long> all() {
        return ShardEconomy.all();
    }

}
