/*
 * Tests local trading between players Ann and Ben on a test server, doing all game work on the
 * server thread through onServer. Trade requests are refused here, so open calls TradeManager's
 * private openTrade by reflection and reads the new session back from its private sessions map.
 * Tests run in method-name order, so the gate test runs first and registers /trade, and the later
 * tests share the same players, inventories and balances. The checks cover staged stacks leaving
 * the saved inventory, a full swap of items and Zeni, a cancel when one side logs out, and escrow
 * left behind being returned at the next login.
 */
package net.bravotec.shuruisutilities.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.bravotec.TestServer;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.economy.EconomyManager;
import net.bravotec.shuruisutilities.trade.commands.CommandTrade;

/**
 * Local trade. The licence gate refuses every request and client action here, so the swap runs
 * through the session the manager would open on accept.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class TradeTest extends TestServer {

    @BeforeAll
    static void start() throws IOException {
        start("trade-test", "Ann", "Ben");
    }

    /** What TradeManager does on /trade accept: both players are put in one session. */
    @SuppressWarnings("unchecked")
    static TradeSession open(ServerPlayer a, ServerPlayer b) {
        return onServer(() -> {
            try {
                Method m = TradeManager.class.getDeclaredMethod("openTrade", ServerPlayer.class, ServerPlayer.class);
                m.setAccessible(true);
                m.invoke(null, a, b);
                Field f = TradeManager.class.getDeclaredField("sessions");
                f.setAccessible(true);
                // The map is keyed by the first player's id, so the session is looked up by a; the
                // result is null if openTrade stored nothing under that id.
                return ((Map<UUID, TradeSession>) f.get(null)).get(a.m_20148_());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Sums the sizes of the stacks in the player's main inventory whose text ends with the item
     * name.
     */
    static int count(String name, String item) {
        return onServer(() -> player(name).m_150109_().f_35974_.stream()
                .filter(s -> s.toString().endsWith(item)).mapToInt(s -> s.m_41613_()).sum());
    }

    @Test
    void requestsAreRefusedBehindTheGate() {
        // Before register the command is unknown; afterwards the gate answers both the request and
        // the accept, and the refused request leaves Ben nothing to accept.
        assertTrue(has(run(":as Ann trade Ben"), "Unknown or incomplete command"), "/trade is not registered");
        register(new CommandTrade(true));
        assertTrue(has(run(":as Ann trade Ben"), "[Ann] Trading is not available on this server."));
        assertTrue(has(run(":as Ben trade accept"), "[Ben] You have no pending trade request."));
    }

    /** What a crash leaves on disk holds each staged stack once: in the owner's saved inventory or in the escrow. */
    @Test
    void stagedStacksAreSavedWithTheirOwner() throws IOException {
        // Cal logs out and back in after getting the wheat, so the saved inventory holds those 3
        // wheat before any staging.
        run(":join Cal", ":join Dan", ":give Cal minecraft:wheat 3", ":leave Cal", ":join Cal");
        ServerPlayer cal = player("Cal");
        TradeSession s = open(cal, player("Dan"));
        onServer(() -> s.add(cal, 0));
        // Once staged, the stack is absent from Cal's saved inventory and is the single entry in
        // Cal's escrow offer.
        assertEquals(0, savedCount("Cal", "wheat"));
        assertEquals(1, (int) onServer(() -> TradeEscrow.get(main.server()).offer(cal.m_20148_()).size()));
        onServer(s::cancel);
        assertEquals(3, savedCount("Cal", "wheat"), "a stack handed back is saved with its owner");
    }

    @Test
    void tradeSwapsCancelsAndReturns() {
        ServerPlayer ann = player("Ann"), ben = player("Ben");
        run(":give Ann minecraft:dirt 5");
        run(":give Ben minecraft:wheat 3");
        // Starting balances of 100 and 0 make the Zeni trace below: Ann pays 40 to end at 60 and
        // Ben ends at 0 + 40 = 40.
        EconomyManager.setBalance(ann.m_20148_(), 100);
        EconomyManager.setBalance(ben.m_20148_(), 0);
        TradeSession s = open(ann, ben);
        onServer(() -> {
            s.add(ann, 0);
            s.add(ben, 0);
            s.setZeni(ann, 40);
            s.setZeni(ben, 10);
        });
        assertEquals(0, count("Ann", "dirt"), "a staged stack leaves the inventory");
        run(":packet Ben PacketEditorAction trade confirm 0");
        assertTrue(!s.confirmB, "the screen's action is refused behind the gate");
        onServer(() -> s.toggleConfirm(ben));
        // Ben's balance is 0, so a stake of 10 cannot be covered and the confirm is refused.
        assertTrue(!s.confirmB, "Ben cannot cover a stake of 10");
        onServer(() -> {
            // Ben's stake must drop to 0 before both confirms, or the swap would not finish.
            s.setZeni(ben, 0);
            s.toggleConfirm(ann);
            s.toggleConfirm(ben);
        });
        assertTrue(s.isFinished());
        assertEquals(5, count("Ben", "dirt"));
        assertEquals(3, count("Ann", "wheat"));
        assertEquals(60, EconomyManager.getBalance(ann.m_20148_()));
        assertEquals(40, EconomyManager.getBalance(ben.m_20148_()));

        // A confirmed stake and a staged item go back when the other side logs out.
        TradeSession t = open(ann, ben);
        onServer(() -> {
            t.add(ann, 0);
            t.setZeni(ann, 30);
            t.toggleConfirm(ann);
        });
        // Staking 30 of Ann's 60 and confirming leaves 30 on her balance while the stake is held.
        assertEquals(30, EconomyManager.getBalance(ann.m_20148_()), "a confirmed stake is held in escrow");
        assertTrue(has(run(":leave Ben"), "[Ann] Trade cancelled."));
        assertEquals(3, count("Ann", "wheat"));
        // Ben's logout cancels the trade, giving back the staged wheat and the 30 held, so Ann is
        // at 60 again.
        assertEquals(60, EconomyManager.getBalance(ann.m_20148_()));

        // What a crash leaves in escrow comes back at the next login.
        onServer(() -> {
            // A copy of slot 0 goes into escrow and the slot is emptied, as a crash mid-trade
            // would leave things.
            TradeEscrow.get(main.server()).add(ann.m_20148_(), ann.m_150109_().f_35974_.get(0).m_41777_());
            ann.m_150109_().f_35974_.set(0, net.minecraft.world.item.ItemStack.f_41583_);
            TradeZeniEscrow.stake(ann.m_20148_(), 5);
        });
        run(":leave Ann");
        List<String> back = run(":join Ann");
        assertTrue(has(back, "Returned items from a trade that was interrupted.") && has(back, "Returned 5 Zeni"), String.join("\n", back));
        assertEquals(3, count("Ann", "wheat"));
        // The 5 Zeni returned at login lift Ann's balance from 60 to 65.
        assertEquals(65, EconomyManager.getBalance(ann.m_20148_()));
    }
}
