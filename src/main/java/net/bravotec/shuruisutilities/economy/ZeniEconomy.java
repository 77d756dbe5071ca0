package net.bravotec.shuruisutilities.economy;

import net.bravotec.shuruisutilities.api.UserIdent;
import net.bravotec.shuruisutilities.api.economy.Economy;
import net.bravotec.shuruisutilities.api.economy.Wallet;

/**
 * The economy implementation registered as {@code APIRegistry.economy} when
 * SU Economy loads — see {@link ModuleEconomy#serverStarting}. Single account
 * (no currency variants); {@code currency} and {@code toString} both use
 * {@link EconomyManager}'s single name/format.
 */
public class ZeniEconomy implements Economy {

    @Override
    public Wallet getWallet(UserIdent player) {
        // Each call returns a new wrapper. It holds no balance of its own, so several wallets for
        // one player stay consistent.
        return new ZeniWallet(player.getUuid());
    }

    @Override
    public String currency(long ammount) {
        // The amount is ignored, so the same name is returned for any amount, including 1 and 0.
        return EconomyManager.currencyName();
    }

    @Override
    public String toString(long ammount) {
        return EconomyManager.format(ammount);
    }
}
