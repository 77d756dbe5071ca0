package net.bravotec.shuruisutilities.api.economy;

/**
 * One player's balance in the server's currency.
 */
public interface Wallet {

    long get();

    void set(long value);

    void add(long amount);

    void add(double amount);

    /** True when the balance is at least {@code value}. */
    boolean covers(long value);

    /** Takes {@code value} from the balance; false leaves the balance unchanged. */
    boolean withdraw(long value);

    /** The balance written out with its currency. */
    @Override
    String toString();
}
