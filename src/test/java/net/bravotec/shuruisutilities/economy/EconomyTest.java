/*
 * Checks /money and /pay on a server with Ann and Ben, then checks the economy API's wallet
 * against EconomyManager. The methods run in name order, so moneyPayAndRestart registers the
 * commands and sets the balances before walletAndManagerShareBalances reads Ann's. The second test
 * works relative to whatever balance it finds.
 */
package net.bravotec.shuruisutilities.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.bravotec.TestServer;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.UserIdent;
import net.bravotec.shuruisutilities.api.economy.Wallet;
import net.bravotec.shuruisutilities.economy.commands.CommandMoney;
import net.bravotec.shuruisutilities.economy.commands.CommandPay;

/** /money and /pay behind the licence gate, the balance packet, restarts, and the economy API. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class EconomyTest extends TestServer {

    @BeforeAll
    static void start() throws IOException {
        start("economy-test", "Ann", "Ben");
    }

    @Test
    void moneyPayAndRestart() {
        assertTrue(has(run(":as Ann money"), "Unknown or incomplete command"), "the gate keeps /money out");
        assertTrue(has(run(":as Ann pay Ben 1"), "Unknown or incomplete command"), "the gate keeps /pay out");
        // Registered only after the two unknown-command checks, so those checks prove the commands
        // are absent until they are registered.
        register(new CommandMoney(true), new CommandPay(true));

        assertTrue(has(run("money give Ann 500"), "Set Ann's balance to 500 Zeni"));
        assertTrue(has(run(":as Ann money"), "[Ann] Your balance: 500 Zeni"));
        List<String> paid = run(":as Ann pay Ben 200");
        assertTrue(has(paid, "[Ann] Paid 200 Zeni to Ben") && has(paid, "[Ben] You received 200 Zeni from Ann"));
        // An immediate second pay is refused; each later pay waits 25 ticks first, so the
        // one-second limit does not hide the message under test.
        assertTrue(has(run(":as Ann pay Ben 5"), "Slow down"), "one economy action a second");
        run(":wait 25");
        assertTrue(has(run(":as Ann pay Ann 5"), "You cannot pay yourself."));
        run(":wait 25");
        // 500 given minus 200 paid leaves 300, so 301 is one too many.
        assertTrue(has(run(":as Ann pay Ben 301"), "You don't have enough. Your balance: 300 Zeni"));
        run(":wait 25");
        // No wait is needed here, because the argument parser refuses 0 before the command runs.
        assertTrue(has(run(":as Ann pay Ben 0"), "Long must not be less than 1"), "below one is refused by the parser");
        assertTrue(has(run(":as Ann pay Zed 5"), "No player was found"));
        assertFalse(has(run(":as Ann money Ben"), "Ben's balance"), "looking up another player is for admins");
        assertTrue(has(run("money Ben"), "Ben's balance: 200 Zeni"));
        // Taking 500 from Ben's 200 stops at 0 instead of going negative.
        assertTrue(has(run("money take Ben 500"), "Set Ben's balance to 0 Zeni"), "take floors at zero");
        run("money set Ben 1234");
        List<String> top = run("money top");
        // Checked by position: Ben's line at 1,234 must come before Ann's at 300.
        assertTrue(top.indexOf("1. Ben - 1,234 Zeni") >= 0 && top.indexOf("2. Ann - 300 Zeni") > top.indexOf("1. Ben - 1,234 Zeni"),
                String.join("\n", top));
        // 21 ticks, just over a second, is enough for at least one push.
        assertTrue(has(run(":wait 21"), "[Ben] packet PacketZeniSync balance=1234"), "the balance is pushed every second");

        // What the next start reads: the file written in the SU folder.
        EconomyManager.load();
        // Reloading from the file and reading Ben's balance checks what a restart would see.
        assertEquals(1234, EconomyManager.getBalance(player("Ben").m_20148_()), "balances survive a restart");
    }

    @Test
    void walletAndManagerShareBalances() {
        UUID ann = player("Ann").m_20148_();
        Wallet wallet = APIRegistry.economy.getWallet(UserIdent.get(player("Ann")));
        long before = EconomyManager.getBalance(ann);
        // 2.9 becomes 2, as the next check shows.
        wallet.add(2.9);
        assertEquals(before + 2, EconomyManager.getBalance(ann), "a fractional amount is truncated");
        assertFalse(wallet.withdraw(-5), "a negative withdrawal is refused");
        // One more than the balance fails and leaves the balance unchanged, as the following read
        // confirms.
        assertFalse(EconomyManager.trySpend(ann, before + 3), "trySpend never goes below zero");
        assertEquals(before + 2, wallet.get());
        // Withdrawing exactly the balance succeeds and leaves 0.
        assertTrue(wallet.withdraw(before + 2));
        assertEquals("0 Zeni", wallet.toString());
    }
}
