/*
 * Checks Zeni features shared through the network database, as server "a" with Ann and Cid online
 * and Bob marked present on "b". value runs SQL on the shared tables to write b's side of each
 * exchange by hand, and eventually or await then read what a shows. Before joining, the server is
 * started once alone to leave a local auction listing, which the shared auction house must take
 * in.
 */
package net.bravotec.shuruisutilities.shard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.bravotec.shuruisutilities.auction.AuctionListing;
import net.bravotec.shuruisutilities.auction.AuctionStore;
import net.bravotec.shuruisutilities.bounty.commands.CommandBounty;
import net.bravotec.shuruisutilities.economy.EconomyManager;
import net.bravotec.shuruisutilities.economy.commands.CommandMoney;
import net.bravotec.shuruisutilities.trade.commands.CommandTrade;

/**
 * Zeni on a network. This server is "a"; Bob plays on "b", whose part the test takes by writing
 * his presence and running, against the shared database, what b's server runs for him.
 */
class ZeniNetworkTest extends TestServer {

    /**
     * Per-run prefix, so each run gets its own tables, which dropTables removes at the end.
     */
    static final String PREFIX = "zn" + (System.currentTimeMillis() % 1_000_000) + "_";

    static UUID id(String name) {
        return UUIDUtil.m_235879_(name);
    }

    /**
     * Braces mark table names: with prefix zn42_, "{economy}" becomes zn42_economy, and any other
     * brace in the SQL is rewritten too. A query not starting with SELECT runs as an update and
     * gives null; a SELECT gives the first column of its first row, or null when there is none.
     */
    static Object value(String query, Object... args) throws Exception {
        Connection c = ShardDatabase.borrow();
        try (PreparedStatement ps = c.prepareStatement(query.replace("{", PREFIX).replace("}", ""))) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            if (!query.startsWith("SELECT")) {
                ps.executeUpdate();
                return null;
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        } finally {
            ShardDatabase.release(c);
        }
    }

    /** Runs the line every 10 ticks, up to 10 s, until its output holds the fragment. */
    static boolean eventually(String fragment, String line) {
        for (int i = 0; i < 50; i++) {
            // The wait's own output is checked too, as a message can arrive during the wait rather
            // than in the line's reply.
            if (has(run(line), fragment) || has(run(":wait 10"), fragment)) return true;
        }
        return false;
    }

    static final UUID LOCAL_LISTING = UUID.randomUUID();

    /**
     * The same listing every time bar its id: Ann sells 4 of Items.f_42405_ from a starting bid of
     * 10, buy-now 200, expiring 600 000 ms after posting.
     */
    static AuctionListing listing(UUID id) {
        AuctionListing l = new AuctionListing();
        l.id = id;
        l.sellerId = id("Ann");
        l.sellerName = "Ann";
        l.stack = new ItemStack(Items.f_42405_, 4);
        l.startingBid = 10;
        l.buyNowPrice = 200;
        l.postedAtMillis = System.currentTimeMillis();
        l.expiresAtMillis = l.postedAtMillis + 600_000;
        return l;
    }

    @BeforeAll
    static void start() throws Exception {
        Path dir = freshDir("zeni-network-test");
        // Before joining the network this server had a listing of its own.
        start(dir);
        onServer(() -> AuctionStore.get(main.server()).addListing(listing(LOCAL_LISTING)));
        // Stopped so the listing is saved before the network settings are written and the server
        // comes back as "a".
        stop();
        writeShard(dir, network("a", PREFIX));
        start(dir, "Ann", "Cid");
        register(new CommandMoney(true), new CommandBounty(true));
        // Bob's presence row puts him on server b, seen now, without a player of his own here.
        value("INSERT INTO {presence} (uuid, name, server_id, seen_at) VALUES (?, 'Bob', 'b', ?)",
                id("Bob").toString(), System.currentTimeMillis());
    }

    @AfterAll
    static void cleanUp() throws Exception {
        dropTables(PREFIX);
    }

    @Test
    void localListingsJoinTheSharedAuctionHouse() {
        boolean imported = false;
        for (int i = 0; i < 50 && !imported; i++) {
            imported = ShardAuction.openListings().stream().anyMatch(l -> l.id.equals(LOCAL_LISTING));
            if (!imported) run(":wait 4");
        }
        assertTrue(imported);
    }

    @Test
    void balancesListingsBountiesAndMailAreShared() throws Exception {
        // One ledger: what b takes from Ann's balance shows on a.
        run("money set Ann 500");
        // The command writes to the shared ledger, so the row holds 500 as soon as it returns.
        assertEquals(500L, value("SELECT balance FROM {economy} WHERE uuid = ?", id("Ann").toString()));
        value("UPDATE {economy} SET balance = 320 WHERE uuid = ?", id("Ann").toString());
        assertTrue(eventually("[Ann] Your balance: 320 Zeni", ":as Ann money"));

        // A listing made on a is bought by Bob on b; Ann collects the taxed price here.
        value("INSERT INTO {economy} (uuid, balance) VALUES (?, 1000) ON DUPLICATE KEY UPDATE balance = 1000", id("Bob").toString());
        AuctionListing l = listing(UUID.randomUUID());
        assertTrue(ShardAuction.addListing(l));
        // Bob pays the 200 buy-now price, 1000 - 200 = 800; the 190 Ann claims is 200 less 5.0%,
        // and her balance goes from 320 to 510.
        assertEquals("message.dmz_ragnarok.core.auction.bought", ShardAuction.buyNow(l.id, id("Bob"), "Bob", 5.0).messageKey);
        assertEquals(800L, value("SELECT balance FROM {economy} WHERE uuid = ?", id("Bob").toString()));
        assertEquals(190L, ShardAuction.takeClaims(id("Ann")).zeniTotal());
        assertEquals(510L, EconomyManager.getBalance(id("Ann")));
        // A listing the shared table cannot take is not kept: the seller gets the item back.
        value("RENAME TABLE {auction_listing} TO {auction_listing_away}");
        assertFalse(ShardAuction.addListing(listing(UUID.randomUUID())));
        value("RENAME TABLE {auction_listing_away} TO {auction_listing}");

        // A bounty set on a is paid to Bob, who hunted Ann down on b.
        run("money set Cid 300");
        assertTrue(await("A bounty of 100 Zeni has been placed on Ann", ":as Cid bounty set Ann 100"));
        // Adds Bob as a hunter in the bounty's JSON, covering both spacings the empty list may be
        // written with.
        ShardBounties.mutate(id("Ann").toString(), json -> json.replace("\"hunters\": []", "\"hunters\": [\"" + id("Bob") + "\"]")
                .replace("\"hunters\":[]", "\"hunters\":[\"" + id("Bob") + "\"]"));
        // The claim goes through only when the JSON names Bob, paying him all 100; each owed
        // payout is then settled and the row marked as changed by b with a higher updated_at, so a
        // takes it up. Bob's balance: 800 + 100 = 900.
        ShardBounties.ClaimPayoutResult paid = ShardBounties.claimForPayout(id("Ann").toString(),
                json -> json.contains(id("Bob").toString()), json -> List.of(new ShardBounties.Payee(id("Bob").toString(), 100)));
        for (ShardBounties.OwedPayout o : paid.owed()) ShardBounties.settlePayout(o.id(), 0);
        value("UPDATE {bounty} SET updated_by = 'b', updated_at = updated_at + 1 WHERE target = ?", id("Ann").toString());
        assertEquals(900L, value("SELECT balance FROM {economy} WHERE uuid = ?", id("Bob").toString()));
        assertTrue(eventually("There are no open bounties.", ":as Cid bounty list"), "the claim reaches a's list");

        // Mail sent on a is read on b, and mail from b reaches Ann here.
        assertTrue(await("[Ann] Mail sent to Bob.", ":as Ann mail send Bob see you at the tower"));
        // claimAll takes Bob's mail as b would when he reads it.
        List<ShardMail.MailRow> bobs = ShardMail.claimAll(id("Bob").toString());
        assertEquals("see you at the tower", bobs.get(0).message());
        ShardMail.send(id("Ann").toString(), id("Bob").toString(), "Bob", "on my way", System.currentTimeMillis());
        assertTrue(await("You have new mail. Use /mail to read.", ":wait 20"));
        assertTrue(eventually("[Ann] [Bob] on my way", ":as Ann mail"));
        assertTrue(await("[Ann] You have no new mail.", ":as Ann mail"), "mail is read once");

        // A bounty the shared table cannot take gives the setter's Zeni back.
        long before = EconomyManager.getBalance(id("Cid"));
        // The table stays dropped; no other test in this class uses it.
        value("DROP TABLE {bounty}");
        assertTrue(await("Could not place the bounty right now. Your Zeni has been returned.", ":as Cid bounty set Ann 10"));
        assertEquals(before, EconomyManager.getBalance(id("Cid")));
    }

    @Test
    void aTradeBetweenServersCompletes() throws Exception {
        register(new CommandTrade(true));
        // Confirms the command answers before the trade row exists, with nothing pending for Cid.
        assertTrue(await("[Cid] You have no pending trade request.", ":as Cid trade deny"));
        // Bob asks from b, with 50 Zeni on his side, which b takes from him when he confirms.
        value("INSERT INTO {economy} (uuid, balance) VALUES (?, 100) ON DUPLICATE KEY UPDATE balance = 100", id("Bob").toString());
        // b's side of the request: Bob on b is side a, Cid here is side b, PENDING with nothing
        // confirmed and both times now.
        value("INSERT INTO {trade} (a_uuid, a_name, a_server, b_uuid, b_name, b_server, state, a_confirmed, b_confirmed,"
                + " created_at, updated_at) VALUES (?, 'Bob', 'b', ?, 'Cid', 'a', 'PENDING', 0, 0, ?, ?)",
                id("Bob").toString(), id("Cid").toString(), System.currentTimeMillis(), System.currentTimeMillis());
        assertTrue(await("[Cid] Bob wants to trade. /trade accept or /trade deny", ":wait 20"));
        assertTrue(await("[Cid] packet PacketOpenTrade active=true selfName=Cid otherName=Bob", ":as Cid trade accept"));
        run(":give Cid minecraft:wheat 3");
        // Cid offers the item in slot 0 of his inventory.
        onServer(() -> ShardTrade.handleAction(player("Cid"), "add", List.of("0")));
        assertTrue(await("selfOffer=[3 wheat]", ":wait 10"));
        // b's half of the deal: Bob stakes 50 Zeni and confirms with a raised updated_at, and his
        // balance loses the 50 as b takes it at confirmation.
        value("UPDATE {trade} SET a_zeni = 50, a_confirmed = 1, updated_at = updated_at + 1 WHERE b_uuid = ?", id("Cid").toString());
        value("UPDATE {economy} SET balance = balance - 50 WHERE uuid = ?", id("Bob").toString());
        long before = EconomyManager.getBalance(id("Cid"));
        onServer(() -> ShardTrade.handleAction(player("Cid"), "confirm", List.of()));
        assertTrue(await("[Cid] packet PacketOpenTrade active=false", ":wait 10"));
        // Cid gains exactly Bob's stake of 50 over the balance read just before he confirmed.
        assertEquals(before + 50, EconomyManager.getBalance(id("Cid")), "Bob's stake is paid across");
        assertEquals("COMPLETING", value("SELECT state FROM {trade} WHERE b_uuid = ?", id("Cid").toString()));
        assertTrue(value("SELECT a_return FROM {trade} WHERE b_uuid = ?", id("Cid").toString()) != null,
                "Cid's wheat waits for Bob on b");
    }
}
