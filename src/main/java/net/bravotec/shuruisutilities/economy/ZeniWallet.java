package net.bravotec.shuruisutilities.economy;

import java.util.UUID;

import net.bravotec.shuruisutilities.api.economy.Wallet;

/**
 * A {@link Wallet} view of one player's Zeni balance. Single account (no
 * variants), so it takes no currency id. Every read and write goes through
 * {@link EconomyManager}.
 */
public class ZeniWallet implements Wallet {

    private final UUID owner;

    public ZeniWallet(UUID owner) {
        this.owner = owner;
    }

    @Override
    public long get() {
        return EconomyManager.getBalance(owner);
    }

    @Override
    public void set(long value) {
        EconomyManager.setBalance(owner, value);
    }

    @Override
    public void add(long ammount) {
        EconomyManager.add(owner, ammount);
    }

    @Override
    public void add(double ammount) {
        // The cast truncates toward zero, so 2.9 adds 2 and -2.9 adds -2.
        add((long) ammount);
    }

    @Override
    public boolean covers(long value) {
        // This is a plain read-and-compare. It reserves nothing, so a later withdraw can still
        // fail.
        return get() >= value;
    }

    @Override
    public boolean withdraw(long value) {
        // Negative amounts are refused here, so withdraw can never be used to add Zeni.
        if (value < 0) return false;
        // Deducts only when the balance covers the amount; false means nothing changed.
        return EconomyManager.trySpend(owner, value);
    }

    @Override
    public String toString() {
        return EconomyManager.format(get());
    }
}
