/*
 * Registers the bounty command after showing it starts absent, then runs a single test as players
 * Ann, Ben and Cid. Balances are set through EconomyManager, and each later assertion tracks the
 * Zeni as it is placed, paid, refunded or held back. kill sets the victim's health to one and then
 * sends an attack, so one blow ends the fight. The steps depend on one another: the second half
 * relies on the balances and the op level set earlier.
 */
package net.bravotec.shuruisutilities.bounty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.bravotec.shuruisutilities.bounty.commands.CommandBounty;
import net.bravotec.shuruisutilities.economy.EconomyManager;

/** Bounties: /bounty is closed by the licence gate here, so the test registers it and runs it as players would. */
class BountyTest extends TestServer {

    @BeforeAll
    static void start() throws IOException {
        start("bounty-test", "Ann", "Ben", "Cid");
    }

    static long zeni(String name) {
        return EconomyManager.getBalance(player(name).m_20148_());
    }

    /** The hunter lands the last blow on a victim down to one health. */
    static List<String> kill(String hunter, String victim) {
        // One health left means the attack below is the killing blow.
        onServer(() -> player(victim).m_21153_(1.0F));
        return run(":attack " + hunter + " " + victim);
    }

    @Test
    void bountiesPayHuntersAndRefuseAllies() {
        assertTrue(has(run(":as Ben bounty set Ann 100"), "Unknown or incomplete command"), "/bounty is not registered");
        register(new CommandBounty(true));
        // Ben's 500 pays for the bounties and Cid starts at 0, so any payout shows up exactly.
        EconomyManager.setBalance(player("Ben").m_20148_(), 500);
        EconomyManager.setBalance(player("Cid").m_20148_(), 0);

        assertTrue(has(run(":as Ben bounty set Ann 100"), "A bounty of 100 Zeni has been placed on Ann"));
        assertTrue(has(run(":as Ben bounty set Ann 50"), "The bounty on Ann has risen to 150 Zeni"));
        assertTrue(has(run(":as Ben bounty set Ben 10"), "You cannot set a bounty on yourself."));
        assertTrue(has(run(":as Ben bounty set Ann 1000"), "You don't have enough."));
        // 500 less 100 and 50 leaves 350; the refused self-bounty and the unaffordable 1000 take
        // nothing.
        assertEquals(350, zeni("Ben"));
        run(":as Cid bounty accept Ann");
        assertTrue(has(run(":as Cid bounty list"), "Ann"));

        // Only checks that the output names Ann; Ben's unchanged balance shows no payout.
        assertTrue(has(kill("Ben", "Ann"), "Ann"), "a kill by someone who did not accept pays nothing");
        assertEquals(350, zeni("Ben"));
        // Cid accepted the bounty, so his kill pays the full 150 into his balance of 0.
        assertTrue(has(kill("Cid", "Ann"), "Cid claimed the 150 Zeni bounty on Ann!"));
        assertEquals(150, zeni("Cid"));

        // Clearing refunds the contributors.
        run(":as Ben bounty set Cid 70");
        // 350 less the 70 placed on Cid leaves 280.
        assertEquals(280, zeni("Ben"));
        assertTrue(has(run(":as Ben bounty clear Cid"), "Incorrect argument"), "clearing is for admins");
        // Level 4 unlocks the admin clear that Ben was refused.
        run(":op Ann 4");
        run(":as Ann bounty clear Cid");
        // 280 plus the refunded 70 brings Ben back to 350.
        assertEquals(350, zeni("Ben"), "a cleared bounty is refunded");

        // Partied within the last 72 hours: the kill is refused and the bounty stays.
        run(":as Ann party join Cid");
        // Ann stays in Cid's party across the wait before leaving, which still falls inside the
        // 72-hour window.
        run(":wait 101");
        run(":as Ann party leave");
        run(":as Ben bounty set Ann 40");
        run(":as Cid bounty accept Ann");
        assertTrue(has(kill("Cid", "Ann"), "Ann is your ally; you can't claim their bounty."));
        // The refused claim pays nothing, so Cid keeps his 150.
        assertEquals(150, zeni("Cid"));
        assertTrue(has(run(":as Ben bounty list"), "Ann"), "the refused bounty stays up");
    }
}
