package net.bravotec.shuruisutilities.api.economy;

import net.bravotec.shuruisutilities.api.UserIdent;

/**
 * The server's currency, as the economy module registers it in {@code APIRegistry.economy}.
 */
public interface Economy {

    /** The wallet of a player; it may be a fresh view on the stored balance on every call. */
    Wallet getWallet(UserIdent player);

    /** Name of the currency for the given amount. */
    String currency(long amount);

    /** The amount written out with its currency. */
    String toString(long amount);
}
