/*
 * Drives the auction store directly, along with one private screen handler reached by reflection.
 * The helper list builds and stores a two-wheat listing from Ann, and bid turns a result's
 * messageKey into a short key by cutting off KEY. zeni and wheat read balances and inventories. In
 * auctionHouse each step builds on the balances, claims and listings left by the step before it.
 */
package net.bravotec.shuruisutilities.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.bravotec.shuruisutilities.economy.EconomyManager;

/**
 * The auction house. /auctionhouse and the screen's actions are closed by the licence gate here,
 * so the listing, bids, buy-now, cancel, claims and expiry run through the store the screen uses.
 */
class AuctionTest extends TestServer {

    /**
     * Every store result key starts with this prefix; the helpers strip it so assertions compare
     * only the tail, such as "bid_placed".
     */
    static final String KEY = "message.dmz_ragnarok.core.auction.";

    @BeforeAll
    static void start() throws IOException {
        start("auction-test", "Ann", "Ben", "Cid");
    }

    /** A listing of two wheat by Ann, as the screen's "create" builds it. */
    static AuctionListing list(long start, long buyNow, long lifeMillis) {
        AuctionListing l = new AuctionListing();
        l.id = UUID.randomUUID();
        l.sellerId = player("Ann").m_20148_();
        l.sellerName = "Ann";
        l.stack = new ItemStack(Items.f_42405_, 2);
        l.startingBid = start;
        l.buyNowPrice = buyNow;
        l.postedAtMillis = System.currentTimeMillis();
        // The expiry is the posting time plus the life, so the 1500 ms listing below is already
        // expired by the time the sweep runs.
        l.expiresAtMillis = l.postedAtMillis + lifeMillis;
        // The listing is added on the server thread and returned as the same object, so the test
        // keeps its id.
        return onServer(() -> {
            store().addListing(l);
            return l;
        });
    }

    static AuctionStore store() {
        return AuctionStore.get(main.server());
    }

    static UUID id(String name) {
        return player(name).m_20148_();
    }

    static String bid(String name, AuctionListing l, long amount) {
        // The last argument, 10, fits the raise rule asserted below: after a top bid of 100, 109
        // is too low and 110 is placed.
        return onServer(() -> store().placeBid(null, l.id, id(name), name, amount, 10)).messageKey.substring(KEY.length());
    }

    static long zeni(String name) {
        return EconomyManager.getBalance(id(name));
    }

    static int wheat(String name) {
        // Stacks are matched by their string ending in "wheat", and counts are summed over the
        // main inventory list.
        return onServer(() -> player(name).m_150109_().f_35974_.stream()
                .filter(s -> s.toString().endsWith("wheat")).mapToInt(ItemStack::m_41613_).sum());
    }

    /** What a crash leaves on disk holds a listed stack once: in the listing, no longer in the seller's saved inventory. */
    @Test
    void aListedStackIsSavedOutOfTheSellersInventory() throws Exception {
        // Dot leaves and rejoins holding four stone, so the stone is in Dot's inventory across a
        // save before the listing is made.
        run(":join Dot", ":give Dot minecraft:stone 4", ":leave Dot", ":join Dot");
        EconomyManager.setBalance(id("Dot"), 1000);
        // handleCreate is not public, so it is found with this exact parameter signature and
        // opened with setAccessible.
        Method create = AuctionServer.class.getDeclaredMethod("handleCreate", ServerPlayer.class, List.class, String.class, boolean.class);
        create.setAccessible(true);
        onServer(() -> {
            try {
                // The null target means a static call; the argument list and flags stand in for
                // what the screen sends.
                create.invoke(null, player("Dot"), List.of("10", "0"), "", false);
            } catch (ReflectiveOperationException e) {
                // invoke throws checked exceptions, which the lambda cannot, so they are rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        });
        assertTrue(store().allListings().stream().anyMatch(l -> l.sellerName.equals("Dot") && l.stack.m_41613_() == 4));
        // The listing holds all four stone while the saved inventory holds none, so the stack is
        // never in both places.
        assertEquals(0, savedCount("Dot", "stone"));
    }

    @Test
    void auctionHouse() {
        assertTrue(has(run(":as Ann auctionhouse"), "Unknown or incomplete command"), "/auctionhouse is not registered");
        assertFalse(onServer(() -> AuctionServer.canUse(player("Ann"))), "the screen refuses everyone behind the gate");

        // Ann starts at 0, so her later balance is exactly what her sales pay.
        EconomyManager.setBalance(id("Ann"), 0);
        EconomyManager.setBalance(id("Ben"), 800);
        EconomyManager.setBalance(id("Cid"), 1000);
        AuctionListing bidOn = list(100, 500, 60_000);
        assertEquals("own", bid("Ann", bidOn, 100));
        assertEquals("bid_too_low", bid("Ben", bidOn, 99));
        assertEquals("bid_placed", bid("Ben", bidOn, 100));
        assertEquals("bid_too_low", bid("Cid", bidOn, 109), "a raise must beat the top bid by the increment");
        assertEquals("cant_afford", bid("Ben", bidOn, 1000));
        assertEquals("bid_placed", bid("Cid", bidOn, 110));
        // Ben's 100 is held back from his 800 and is not returned when he is outbid, so he has
        // 700.
        assertEquals(700, zeni("Ben"), "the outbid Zeni waits as a claim");
        // A listing with bids cannot be cancelled, even by its seller.
        assertEquals("has_bid", onServer(() -> store().cancel(bidOn.id, id("Ann"))).messageKey.substring(KEY.length()));

        // Buy-now pays the seller the price less 5% tax, and the outbid bidder gets Zeni back.
        assertEquals("bought", onServer(() -> store().buyNow(null, bidOn.id, id("Ben"), "Ben", 5.0)).messageKey.substring(KEY.length()));
        // After paying 500 from his 700 Ben has 200, which cannot cover a 900 buy-now.
        assertEquals("cant_afford", onServer(() -> store().buyNow(null, list(10, 900, 60_000).id, id("Ben"), "Ben", 5.0))
                .messageKey.substring(KEY.length()));
        // Cid's 110 comes back as one claim, bringing him back to 1000.
        assertEquals(1, onServer(() -> store().collectAll(null, player("Cid"))));
        assertEquals(1000, zeni("Cid"));
        onServer(() -> store().collectAll(null, player("Ben")));
        assertEquals(2, wheat("Ben"));
        assertEquals(1, onServer(() -> store().collectAll(null, player("Ann"))));
        // 500 less 5% tax is 475.
        assertEquals(475, zeni("Ann"));
        // A second collect finds nothing to pay.
        assertEquals(0, onServer(() -> store().collectAll(null, player("Ann"))), "a claim is paid once");

        // Cancelling without bids returns the item; expiry pays the winner and the seller.
        AuctionListing unsold = list(50, 0, 60_000);
        assertEquals("not_owner", onServer(() -> store().cancel(unsold.id, id("Ben"))).messageKey.substring(KEY.length()));
        assertEquals("cancelled", onServer(() -> store().cancel(unsold.id, id("Ann"))).messageKey.substring(KEY.length()));
        // A 1500 ms life lets the listing expire within the test.
        AuctionListing won = list(50, 0, 1500);
        assertEquals("bid_placed", bid("Cid", won, 200));
        // The wait has to outlast the listing's life, or the sweep would leave it in place.
        run(":wait 40");
        onServer(() -> store().sweepExpired(System.currentTimeMillis(), 5.0));
        assertTrue(store().allListings().stream().noneMatch(l -> l.id.equals(won.id)));
        assertEquals(1, onServer(() -> store().collectAll(null, player("Cid"))));
        assertEquals(2, wheat("Cid"));
        onServer(() -> store().collectAll(null, player("Ann")));
        // The 200 winning bid less 5% pays 190 on top of the earlier 475.
        assertEquals(475 + 190, zeni("Ann"));
        // At least two, because the cancelled listing's two wheat went back to Ann.
        assertTrue(wheat("Ann") >= 2, "the cancelled listing came back");
    }
}
