package net.bravotec.shuruisutilities.shard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.bravotec.shuruisutilities.auction.AuctionListing;
import net.bravotec.shuruisutilities.auction.AuctionStore;
import net.bravotec.shuruisutilities.auction.ClaimEntry;
import net.bravotec.shuruisutilities.compat.sophisticatedbackpacks.SophisticatedBackpacksCompat;
import net.bravotec.shuruisutilities.economy.EconomyManager;
import net.bravotec.shuruisutilities.ragnarok.LegacyIds;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * The cross-server auction house, run through the shared database so every shard shows, bids on
 * and expires the same listings and the same owed payouts.
 *
 * <ul>
 *   <li>When a bid is displaced, or a listing sells, the payouts owed are written to the claim
 *       table in the same transaction that changes the listing.</li>
 *   <li>Expiry is safe to run concurrently on several servers because each listing is settled
 *       under {@code SELECT ... FOR UPDATE}, so it is only ever settled once.</li>
 * </ul>
 *
 * Every method is blocking JDBC.
 */
public final class ShardAuction {

    private ShardAuction() {}

    /** Marks the one-time carry-over of the old local claims so it cannot run twice. */
    private static final String CLAIM_IMPORT_MARKER = "local_claims";

    /** True once the auction tables exist. */
    private static volatile boolean ready;

    public static boolean active() { return ShardSync.active(); }

    private static String listingTable() { return ShardConfig.table("auction_listing"); }

    private static String claimTable() { return ShardConfig.table("auction_claim"); }

    private static String importTable() { return ShardConfig.table("auction_import"); }

    private static String outbidTable() { return ShardConfig.table("auction_outbid"); }

    // -------------------------------------------------------------------------------------
    // Reads
    // -------------------------------------------------------------------------------------

    public static List<AuctionListing> openListings() {
        // On a read error, the listings read before it are returned, possibly none. Only status 0
        // (open) rows are read.
        List<AuctionListing> out = new ArrayList<>();
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id, seller, seller_name, item, starting_bid, buynow, current_bid, bidder, bidder_name,"
                            + " posted_at, expires_at FROM " + listingTable() + " WHERE status = 0");
                    ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(readListing(rs));
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not read auction listings: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
        return out;
    }

    /**
     * Active listings held by {@code seller}. One shared query, so the count holds across shards.
     * Fails closed: a read error returns {@link Integer#MAX_VALUE}.
     */
    public static int activeCountFor(UUID seller) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT COUNT(*) FROM " + listingTable() + " WHERE seller = ? AND status = 0")) {
                ps.setString(1, seller.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // COUNT(*) yields one row; the 0 only covers an empty result.
                    return rs.next() ? rs.getInt(1) : 0;
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not count auction listings for {}: {}", seller, t.toString());
            // Returning MAX_VALUE makes a per-seller cap check on the result refuse rather than
            // allow.
            return Integer.MAX_VALUE;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /** The queued payouts for {@code player}, oldest first, without removing them. */
    public static List<ClaimEntry> claimsFor(UUID player) {
        // claim_id is AUTO_INCREMENT, so ascending order is the order the claims were queued. On
        // error, what was read so far is returned.
        List<ClaimEntry> out = new ArrayList<>();
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT payload FROM " + claimTable() + " WHERE player = ? ORDER BY claim_id ASC")) {
                ps.setString(1, player.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) out.add(ClaimEntry.load(decode(rs.getBytes(1))));
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not read auction claims for {}: {}", player, t.toString());
        } finally {
            ShardDatabase.release(c);
        }
        return out;
    }

    // -------------------------------------------------------------------------------------
    // Listing
    // -------------------------------------------------------------------------------------

    /**
     * Records a new listing. Returns whether the seller's item stays escrowed in the listing
     * ({@code false} means the caller still holds the seller's item and must hand it back).
     */
    public static boolean addListing(AuctionListing l) {
        Connection c = null;
        // Set just before the commit; a failure before it means nothing can have landed.
        boolean committing = false;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            // An explicit commit, so a failure at commit time is caught below and checked against
            // the table.
            c.setAutoCommit(false);
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + listingTable()
                            + " (id, seller, seller_name, item, starting_bid, buynow, current_bid, bidder,"
                            + " bidder_name, posted_at, expires_at, status, updated_at, contents)"
                            + " VALUES (?,?,?,?,?,?,?,?,?,?,?,0,?,?)")) {
                ps.setString(1, l.id.toString());
                ps.setString(2, l.sellerId.toString());
                ps.setString(3, l.sellerName == null ? "" : l.sellerName);
                ps.setBytes(4, encodeStack(l.stack));
                ps.setLong(5, l.startingBid);
                ps.setLong(6, l.buyNowPrice);
                // A current_bid of 0 with a null bidder means no bid.
                ps.setLong(7, 0L);                 // current_bid
                ps.setNull(8, java.sql.Types.CHAR); // bidder
                ps.setNull(9, java.sql.Types.VARCHAR); // bidder_name
                ps.setLong(10, l.postedAtMillis);
                ps.setLong(11, l.expiresAtMillis);
                // updated_at uses this server's clock, while posted_at and expires_at are taken
                // from the listing.
                ps.setLong(12, System.currentTimeMillis());
                setContents(ps, 13, l.backpackContents); // the backpack's stored contents, captured cross-mod
                ps.executeUpdate();
            }
            committing = true;
            c.commit();
            return true;
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not record auction listing {}: {}", l.id, t.toString());
            // listingPresent borrows its own connection, so it finds the row only if the commit
            // actually reached the database.
            rollbackQuietly(c);
            if (!committing) return false;
            // The failed commit may still have landed. Re-read the row rather than assume: "no" makes
            // the caller hand back the item, "yes" makes it keep it escrowed.
            Boolean present = listingPresent(l.id);
            if (present == null) {
                // Could not tell. Handing the item back when the listing did land would duplicate it,
                // so the item stays escrowed.
                LoggingHandler.sulog.error(
                        "[shard] Could not verify whether auction listing {} landed after a failed commit; leaving"
                                + " the seller's item escrowed rather than risk duplicating it. Needs an admin to"
                                + " reconcile if the listing is in fact missing.", l.id);
                return true;
            }
            return present;
        } finally {
            restore(c);
            ShardDatabase.release(c);
        }
    }

    /**
     * Whether the listing row is in the table, regardless of its status, so a listing that was
     * written and then settled still counts as landed.
     *
     * @return the answer, or {@code null} when it could not be read
     */
    private static Boolean listingPresent(UUID id) {
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT 1 FROM " + listingTable() + " WHERE id = ?")) {
                ps.setString(1, id.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next();
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not verify presence of auction listing {}: {}", id, t.toString());
            return null;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Whether the bidder's bid at {@code amount} is the row's current bid, so a failed bid commit
     * can tell whether the bid itself landed.
     *
     * @return the answer, or {@code null} when it could not be read
     */
    private static Boolean bidPresent(UUID id, UUID bidder, long amount) {
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT bidder, current_bid FROM " + listingTable() + " WHERE id = ?")) {
                ps.setString(1, id.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // A missing row means the bid cannot be on it.
                    if (!rs.next()) return false;
                    String rowBidder = rs.getString("bidder");
                    long rowBid = rs.getLong("current_bid");
                    // A later, higher bid by another player also gives false here. That is why the
                    // caller checks the outbid marker next rather than refunding on this alone.
                    return bidder.toString().equals(rowBidder) && rowBid == amount;
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not verify whether the bid on {} landed: {}", id, t.toString());
            return null;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Whether the listing was settled as bought by this buyer, so a failed buy-now commit can tell
     * whether the purchase landed.
     *
     * @return the answer, or {@code null} when it could not be read
     */
    private static Boolean buyNowLandedFor(UUID id, UUID buyer) {
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT status, buyer FROM " + listingTable() + " WHERE id = ?")) {
                ps.setString(1, id.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) return false;
                    // Status 1 is the only settled value this class writes.
                    if (rs.getInt("status") != 1) return false;
                    String rowBuyer = rs.getString("buyer");
                    return buyer.toString().equals(rowBuyer);
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not verify whether the buy-now on {} landed: {}", id, t.toString());
            return null;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Whether an outbid refund for this bidder at this amount has already been queued on this
     * listing, i.e. the bid landed and was later displaced.
     *
     * @return the answer, or {@code null} when it could not be read
     */
    private static Boolean outbidRefundExists(UUID id, UUID bidder, long amount) {
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT 1 FROM " + outbidTable() + " WHERE listing = ? AND bidder = ? AND amount = ?")) {
                ps.setString(1, id.toString());
                ps.setString(2, bidder.toString());
                ps.setLong(3, amount);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next();
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not verify an outbid refund marker for {} on {}: {}",
                    bidder, id, t.toString());
            return null;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Records, inside the open transaction, that this bidder's outbid refund at this amount was
     * queued, so the claim and its marker land together or not at all.
     */
    private static void insertOutbidMarker(Connection c, UUID id, UUID bidder, long amount, long now)
            throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT IGNORE INTO " + outbidTable() + " (listing, bidder, amount, created_at) VALUES (?,?,?,?)")) {
            ps.setString(1, id.toString());
            ps.setString(2, bidder.toString());
            ps.setLong(3, amount);
            ps.setLong(4, now);
            ps.executeUpdate();
        }
    }

    // -------------------------------------------------------------------------------------
    // Transactions
    // -------------------------------------------------------------------------------------

    /** Places a bid atomically, queueing a refund for the displaced bidder. */
    public static AuctionStore.Result placeBid(UUID id, UUID bidder, String bidderName, long amount, long minIncrement) {
        Connection c = null;
        // Set only once zeni has actually left the bidder, so the recovery path knows whether
        // there is anything to give back.
        boolean spent = false;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            c.setAutoCommit(false);
            long now = System.currentTimeMillis();

            String seller; long startingBid, currentBid; String prevBidder; long expiresAt;
            // FOR UPDATE locks the row until commit or rollback. Two shards bidding at once are
            // serialized, and the second one sees the first one's bid.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT seller, starting_bid, current_bid, bidder, expires_at FROM " + listingTable()
                            + " WHERE id = ? AND status = 0 FOR UPDATE")) {
                ps.setString(1, id.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // The status filter makes a settled listing look the same as a missing one.
                    if (!rs.next()) return rollbackFail(c, "message.dmz_ragnarok.core.auction.gone");
                    seller = rs.getString("seller");
                    startingBid = rs.getLong("starting_bid");
                    currentBid = rs.getLong("current_bid");
                    prevBidder = rs.getString("bidder");
                    expiresAt = rs.getLong("expires_at");
                }
            }
            // Uses this server's clock. A listing past expiry that no sweep has settled yet is
            // still refused.
            if (now >= expiresAt) return rollbackFail(c, "message.dmz_ragnarok.core.auction.gone");
            if (seller.equals(bidder.toString())) return rollbackFail(c, "message.dmz_ragnarok.core.auction.own");

            // A bid counts only when bidder is set and current_bid is above 0; every reader in
            // this class uses the same rule.
            boolean hasBid = prevBidder != null && currentBid > 0;
            // For example, with a bid of 500 and minIncrement 50 the next bid must be at least
            // 550. With minIncrement 0 it must be at least 501, since the step is at least 1. With
            // no bid, startingBid itself is enough.
            long minNext = hasBid ? currentBid + Math.max(1L, minIncrement) : startingBid;
            if (amount < minNext) return rollbackFail(c, "message.dmz_ragnarok.core.auction.bid_too_low", minNext);

            // The charge happens before any claim is written and outside the database transaction,
            // so a rollback from here on no longer undoes it. The spent flag carries that fact
            // into the catch block.
            if (!EconomyManager.trySpend(bidder, amount)) {
                return rollbackFail(c, "message.dmz_ragnarok.core.auction.cant_afford");
            }
            spent = true;

            // Refund the displaced bidder.
            if (hasBid) {
                // The displaced bidder is paid back through a claim, not a direct credit, so the
                // refund commits or rolls back together with the new bid.
                insertClaim(c, UUID.fromString(prevBidder),
                        ClaimEntry.zeni(currentBid, "message.dmz_ragnarok.core.auction.reason.outbid"));
                // The marker commits together with the refund claim. It lets a later failed-commit
                // check see that this bid landed and was displaced, so the bidder is not refunded
                // a second time.
                insertOutbidMarker(c, id, UUID.fromString(prevBidder), currentBid, now);
            }

            // The row is still locked from the SELECT above, so status is not checked again here.
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE " + listingTable() + " SET current_bid = ?, bidder = ?, bidder_name = ?, updated_at = ? WHERE id = ?")) {
                ps.setLong(1, amount);
                ps.setString(2, bidder.toString());
                ps.setString(3, bidderName == null ? "" : bidderName);
                ps.setLong(4, now);
                ps.setString(5, id.toString());
                ps.executeUpdate();
            }
            c.commit();
            // After the commit the charge is matched by the stored bid, so the catch block must
            // not refund it.
            spent = false;
            return AuctionStore.Result.ok("message.dmz_ragnarok.core.auction.bid_placed");
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Bid on {} failed: {}", id, t.toString());
            rollbackQuietly(c);
            if (spent) {
                // Recovery order after a failed bid commit. If the bid is on the row, it landed
                // and the charge stands. If it is not on the row, the outbid marker decides
                // whether it landed and was displaced since. Only when neither is found is the
                // bidder refunded.
                Boolean landed = bidPresent(id, bidder, amount);
                if (Boolean.FALSE.equals(landed)) {
                    // The bid is not on the row but the zeni was spent. If the bid did land and was
                    // outbid since, its refund is already queued; only refund when no such marker exists.
                    Boolean outbid = outbidRefundExists(id, bidder, amount);
                    if (Boolean.FALSE.equals(outbid)) {
                        // Writes an owed payout row first and then settles it. If settling fails,
                        // the row stays for settlePendingFor or settleAllPending.
                        refundDurable(bidder, amount);
                    } else if (outbid == null) {
                        LoggingHandler.sulog.error("[shard] {}'s bid of {} on {} is not on the row and the outbid"
                                + " refund marker could not be read; leaving the zeni spent rather than risk"
                                + " double-crediting an outbid claim. Needs an admin to reconcile if the bidder is"
                                + " in fact owed it.", bidder, amount, id);
                    }
                } else if (landed == null) {
                    // Could not tell. Refunding now could pay back a bid that landed.
                    LoggingHandler.sulog.error("[shard] Could not verify whether {}'s bid of {} on {} landed after a"
                            + " failed commit; leaving the zeni spent rather than risk double-crediting it. Needs an"
                            + " admin to reconcile if the bid is in fact missing.", bidder, amount, id);
                }
            }
            // Every unexpected failure reports the same "gone" message, whatever the cause.
            return AuctionStore.Result.fail("message.dmz_ragnarok.core.auction.gone");
        } finally {
            restore(c);
            ShardDatabase.release(c);
        }
    }

    /** Buy the listing outright. {@code taxPercent} is taken off the seller's proceeds. */
    public static AuctionStore.Result buyNow(UUID id, UUID buyer, String buyerName, double taxPercent) {
        Connection c = null;
        // Set only once zeni has actually left the buyer, so the recovery path knows whether there
        // is anything to give back.
        boolean spent = false;
        // Declared outside the try so the recovery path can refund the exact amount charged.
        long price = 0L;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            c.setAutoCommit(false);
            long now = System.currentTimeMillis();

            String seller; ItemStack stack; long buynow, currentBid; String prevBidder; long expiresAt;
            CompoundTag contents;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT seller, item, buynow, current_bid, bidder, expires_at, contents FROM " + listingTable()
                            + " WHERE id = ? AND status = 0 FOR UPDATE")) {
                ps.setString(1, id.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) return rollbackFail(c, "message.dmz_ragnarok.core.auction.gone");
                    seller = rs.getString("seller");
                    stack = decodeStack(rs.getBytes("item"));
                    buynow = rs.getLong("buynow");
                    currentBid = rs.getLong("current_bid");
                    prevBidder = rs.getString("bidder");
                    expiresAt = rs.getLong("expires_at");
                    contents = decodeContents(rs.getBytes("contents")); // a BACKPACK'S contents, cross-mod
                }
            }
            if (now >= expiresAt) return rollbackFail(c, "message.dmz_ragnarok.core.auction.gone");
            if (seller.equals(buyer.toString())) return rollbackFail(c, "message.dmz_ragnarok.core.auction.own");

            boolean hasBid = prevBidder != null && currentBid > 0;
            // Buy-now is offered only while the standing bid is below the price. For example, with
            // buynow 1000 and a bid of 800 it is allowed, and once a bid reaches 1000 it is not. A
            // buynow of 0 means none.
            boolean hasBuyNow = buynow > 0 && (!hasBid || currentBid < buynow);
            if (!hasBuyNow) return rollbackFail(c, "message.dmz_ragnarok.core.auction.no_buynow");

            price = buynow;
            if (!EconomyManager.trySpend(buyer, price)) {
                return rollbackFail(c, "message.dmz_ragnarok.core.auction.cant_afford");
            }
            spent = true;

            if (hasBid) {
                insertClaim(c, UUID.fromString(prevBidder),
                        ClaimEntry.zeni(currentBid, "message.dmz_ragnarok.core.auction.reason.outbid"));
                insertOutbidMarker(c, id, UUID.fromString(prevBidder), currentBid, now);
            }
            // For example, a price of 1000 at 5% tax leaves proceeds of 950.
            long proceeds = afterTax(price, taxPercent);
            insertClaim(c, UUID.fromString(seller),
                    ClaimEntry.zeni(proceeds, "message.dmz_ragnarok.core.auction.reason.sold"));
            // The bought item goes through the claim queue with its backpack contents. It reaches
            // the player only through takeClaims and deliverClaims.
            insertClaim(c, buyer, ClaimEntry.item(stack, "message.dmz_ragnarok.core.auction.reason.bought", contents));

            // Record the buyer, so a failed commit can be checked against the row.
            settle(c, id, now, buyer);
            c.commit();
            spent = false;
            return AuctionStore.Result.ok("message.dmz_ragnarok.core.auction.bought");
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Buy-now on {} failed: {}", id, t.toString());
            rollbackQuietly(c);
            if (spent) {
                // Checks status 1 together with this buyer. Cancel and expiry also set status 1
                // but write a null buyer, so they never read as this purchase.
                Boolean landed = buyNowLandedFor(id, buyer);
                if (Boolean.FALSE.equals(landed)) {
                    // The purchase was rolled back but the zeni was already spent.
                    refundDurable(buyer, price);
                } else if (landed == null) {
                    // Could not tell. Handing the price back when the purchase did land would credit
                    // zeni the buyer actually spent.
                    LoggingHandler.sulog.error("[shard] Could not verify whether {}'s buy-now of {} on {} landed"
                            + " after a failed commit; leaving the zeni spent rather than risk double-crediting"
                            + " it. Needs an admin to reconcile if the purchase is in fact missing.", buyer, price, id);
                }
            }
            return AuctionStore.Result.fail("message.dmz_ragnarok.core.auction.gone");
        } finally {
            restore(c);
            ShardDatabase.release(c);
        }
    }

    /** Cancel an active listing and return the item to its seller. Refused once it has a bid. */
    public static AuctionStore.Result cancel(UUID id, UUID requester) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            c.setAutoCommit(false);

            String seller; ItemStack stack; long currentBid; String bidder; CompoundTag contents;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT seller, item, current_bid, bidder, contents FROM " + listingTable()
                            + " WHERE id = ? AND status = 0 FOR UPDATE")) {
                ps.setString(1, id.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) return rollbackFail(c, "message.dmz_ragnarok.core.auction.gone");
                    seller = rs.getString("seller");
                    stack = decodeStack(rs.getBytes("item"));
                    currentBid = rs.getLong("current_bid");
                    bidder = rs.getString("bidder");
                    contents = decodeContents(rs.getBytes("contents")); // a BACKPACK'S contents, cross-mod
                }
            }
            // Only the seller may cancel, and only while the listing has no bid.
            if (!seller.equals(requester.toString())) return rollbackFail(c, "message.dmz_ragnarok.core.auction.not_owner");
            if (bidder != null && currentBid > 0) return rollbackFail(c, "message.dmz_ragnarok.core.auction.has_bid");

            insertClaim(c, requester,
                    ClaimEntry.item(stack, "message.dmz_ragnarok.core.auction.reason.cancelled", contents));
            // Settles with a null buyer, so this never reads as a buy-now.
            settle(c, id, System.currentTimeMillis());
            c.commit();
            return AuctionStore.Result.ok("message.dmz_ragnarok.core.auction.cancelled");
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Cancel of {} failed: {}", id, t.toString());
            rollbackQuietly(c);
            return AuctionStore.Result.fail("message.dmz_ragnarok.core.auction.gone");
        } finally {
            restore(c);
            ShardDatabase.release(c);
        }
    }

    // -------------------------------------------------------------------------------------
    // Payouts (claims)
    // -------------------------------------------------------------------------------------

    /** Result of atomically collecting a player's queued payouts. */
    public record Collected(List<ClaimEntry> items, int zeniCount, long zeniTotal) {
        static Collected none() { return new Collected(new ArrayList<>(), 0, 0L); }
    }

    /**
     * Atomically collects every queued payout for the player and credits the zeni, in one transaction.
     * Item payouts are returned to be delivered in-world; zeni is credited to the shared balance in
     * the same commit that deletes the claims, so it cannot be collected a second time elsewhere.
     */
    public static Collected takeClaims(UUID id) {
        List<ClaimEntry> all = new ArrayList<>();
        Connection c = null;
        try {
            ShardEconomy.ensureReady();
            ensureSchema();
            c = ShardDatabase.borrow();
            c.setAutoCommit(false);
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT payload FROM " + claimTable() + " WHERE player = ? ORDER BY claim_id ASC FOR UPDATE")) {
                ps.setString(1, id.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) all.add(ClaimEntry.load(decode(rs.getBytes(1))));
                }
            }
            // The commit releases the row locks taken by FOR UPDATE.
            if (all.isEmpty()) {
                c.commit();
                return Collected.none();
            }
            long start = EconomyManager.startingBalance();
            List<ClaimEntry> items = new ArrayList<>();
            int zeniCount = 0;
            long zeniTotal = 0L;
            for (ClaimEntry e : all) {
                if (e.isItem) {
                    items.add(e);
                    continue;
                }
                // Zeni entries of 0 or less are removed by the delete without being credited.
                if (e.zeni > 0) {
                    ShardEconomy.creditOn(c, id, e.zeni, start);
                    zeniTotal += e.zeni;
                    zeniCount++;
                }
            }
            // Deletes every claim row for the player, including the item claims. From here those
            // items exist only in the returned list, so the caller must deliver them or hand them
            // to restoreClaims.
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + claimTable() + " WHERE player = ?")) {
                ps.setString(1, id.toString());
                ps.executeUpdate();
            }
            c.commit();
            // Runs only after the commit, so a rolled-back credit never reaches the cache.
            if (zeniTotal > 0) ShardEconomy.syncCacheIfPresent(id, start);
            return new Collected(items, zeniCount, zeniTotal);
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not collect auction payouts for {}: {}", id, t.toString());
            rollbackQuietly(c);
            // On failure nothing was credited and nothing deleted; the claims stay queued.
            return Collected.none();
        } finally {
            restore(c);
            ShardDatabase.release(c);
        }
    }

    /**
     * Hands the item payouts in {@code queue} to the player. If delivery throws partway, the
     * undelivered rest is put back on the durable queue.
     *
     * @return how many item payouts were delivered
     */
    public static int deliverClaims(ServerPlayer player, List<ClaimEntry> queue) {
        if (queue == null || queue.isEmpty()) return 0;
        UUID id = player.m_20148_();
        int delivered = 0;
        try {

            for (ClaimEntry e : queue) {
                if (!e.isItem) continue;
                if (e.backpackContents != null && !e.backpackContents.m_128456_()) {
                    SophisticatedBackpacksCompat.deliverToStore(e.backpackContents);
                }
                giveOrDrop(player, e.stack); delivered++;
            }
            return delivered;
        } catch (Throwable t) {
            // These payouts were already removed from the database. Put back only the tail that was
            // not delivered; re-queueing a delivered entry would hand out the item twice.
            List<ClaimEntry> remainder = new ArrayList<>(queue.subList(delivered, queue.size()));
            LoggingHandler.sulog.error("[shard] Delivery of {} auction item payout(s) to {} threw after {} delivered;"
                    + " putting the remaining {} back on the queue: {}", queue.size(), id, delivered, remainder.size(), t.toString());
            // restoreClaims is blocking JDBC, so it is handed to ShardExecutor instead of running
            // on the calling thread.
            ShardExecutor.submit(() -> restoreClaims(id, remainder));
            return delivered;
        }
    }

    /** Puts collected payouts back on the durable queue in one transaction. */
    public static void restoreClaims(UUID id, List<ClaimEntry> queue) {
        if (queue == null || queue.isEmpty()) return;
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            // One transaction, so either all the entries are put back or none are.
            c.setAutoCommit(false);
            long now = System.currentTimeMillis();
            // Each entry gets a new claim_id, so the restored claims sort after any claims already
            // queued.
            for (ClaimEntry e : queue) insertClaimAuto(c, id, e, now);
            c.commit();
            LoggingHandler.sulog.warn("[shard] {} left before {} collected auction payout(s) could be handed over; put"
                    + " them back on the queue.", id, queue.size());
        } catch (Throwable t) {
            // If this fails the entries are not put back on the queue; this log line is the only
            // record of them.
            LoggingHandler.sulog.error("[shard] Could not restore {} auction payout(s) for {}: {}",
                    queue.size(), id, t.toString());
            rollbackQuietly(c);
        } finally {
            restore(c);
            ShardDatabase.release(c);
        }
    }

    /**
     * Runs in auto-commit mode, so the one insert commits on its own. Returns false when the row
     * was not written.
     */
    public static boolean queueClaim(UUID player, ClaimEntry entry) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            insertClaimAuto(c, player, entry, System.currentTimeMillis());
            return true;
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not queue an auction payout for {}: {}", player, t.toString());
            return false;
        } finally {
            ShardDatabase.release(c);
        }
    }

    // -------------------------------------------------------------------------------------
    // Durable money owed
    //
    // Refunds are first recorded as an owed payout row, then settled: the credit and the
    // "settled" mark are written in one transaction, so a payout is never credited twice and an
    // unsettled row can be settled later.
    // -------------------------------------------------------------------------------------

    private static String payoutTable() { return ShardConfig.table("auction_payout"); }

    /**
     * Records a refund as an owed payout and settles it. Returns whether it was settled now;
     * {@code false} when it could not be recorded or not yet settled.
     */
    public static boolean refundDurable(UUID payee, long amount) {
        // Nothing owed for 0 or less, which counts as done.
        if (amount <= 0) return true;
        long start = EconomyManager.startingBalance();
        long id = recordOwed(payee, amount, "refund");
        // No owed row was written, so nothing is left for a later settlement to find.
        if (id < 0) return false;
        // A false here can still leave an unsettled row that a later settlement pays out.
        return settlePayout(id, start) > 0;
    }

    /** Inserts an unsettled payout row and returns its id, or -1 when it could not be written. */
    private static long recordOwed(UUID payee, long amount, String reason) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + payoutTable()
                            + " (payee, amount, reason, settled, created_at, created_by)"
                            + " VALUES (?, ?, ?, 0, ?, ?)", java.sql.Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, payee.toString());
                ps.setLong(2, amount);
                ps.setString(3, reason);
                ps.setLong(4, System.currentTimeMillis());
                ps.setString(5, ShardConfig.get().serverId);
                ps.executeUpdate();
                try (ResultSet gk = ps.getGeneratedKeys()) {
                    if (gk.next()) return gk.getLong(1);
                }
            }
            return -1L;
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not record an owed auction refund for {}: {}", payee, t.toString());
            return -1L;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Credits the payee in the shared table and marks the payout settled, in one transaction.
     * Returns the amount settled, 0 when the row was already settled or the settlement failed.
     */
    public static long settlePayout(long id, long startingBalance) {
        Connection c = null;
        try {
            ShardEconomy.ensureReady();
            ensureSchema();
            c = ShardDatabase.borrow();
            c.setAutoCommit(false);
            try {
                String payee = null;
                long amount = 0;
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT payee, amount FROM " + payoutTable() + " WHERE id = ? AND settled = 0 FOR UPDATE")) {
                    ps.setLong(1, id);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            payee = rs.getString(1);
                            amount = rs.getLong(2);
                        }
                    }
                }
                if (payee == null) {
                    // Already settled.
                    c.rollback();
                    return 0;
                }
                // The credit and the settled flag share one transaction, so a failure between them
                // leaves the payout unsettled and uncredited.
                ShardEconomy.creditOn(c, UUID.fromString(payee), amount, startingBalance);
                try (PreparedStatement ps = c.prepareStatement(
                        "UPDATE " + payoutTable() + " SET settled = 1, settled_at = ? WHERE id = ?")) {
                    ps.setLong(1, System.currentTimeMillis());
                    ps.setLong(2, id);
                    ps.executeUpdate();
                }
                c.commit();
                ShardEconomy.syncCacheIfPresent(UUID.fromString(payee), startingBalance);
                return amount;
            } catch (SQLException | RuntimeException e) {
                try { c.rollback(); } catch (SQLException ignored) { }
                throw e;
            } finally {
                // Resets the connection before release; this method does not go through restore().
                try { c.setAutoCommit(true); } catch (SQLException ignored) { }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not settle owed auction refund {}: {}", id, t.toString());
            return 0;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /** Settles a payee's outstanding payouts. Returns the total settled. */
    public static long settlePendingFor(UUID payee, long startingBalance) {
        // The ids are listed without a lock. Each settlePayout checks settled = 0 again under the
        // lock, so a payout settled in the meantime adds 0.
        List<Long> ids = new ArrayList<>();
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id FROM " + payoutTable() + " WHERE payee = ? AND settled = 0")) {
                ps.setString(1, payee.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) ids.add(rs.getLong(1));
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not list owed auction refunds for {}: {}", payee, t.toString());
        } finally {
            ShardDatabase.release(c);
        }
        long total = 0;
        for (long id : ids) total += settlePayout(id, startingBalance);
        return total;
    }

    /** Settles outstanding payouts for every payee, oldest first. */
    public static void settleAllPending(long startingBalance) {
        // At most 1000 payouts per call, oldest id first; the rest wait for a later call.
        List<Long> ids = new ArrayList<>();
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            // Bounded to 1000 rows per call.
            try (java.sql.Statement s = c.createStatement();
                    ResultSet rs = s.executeQuery(
                            "SELECT id FROM " + payoutTable() + " WHERE settled = 0 ORDER BY id ASC LIMIT 1000")) {
                while (rs.next()) ids.add(rs.getLong(1));
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not list outstanding auction refunds: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
        long settled = 0;
        int count = 0;
        for (long id : ids) {
            long got = settlePayout(id, startingBalance);
            if (got > 0) { settled += got; count++; }
        }
        if (count > 0) {
            LoggingHandler.sulog.warn("[shard] Settled {} outstanding auction refund(s) totalling {} on startup.", count, settled);
        }
    }

    /** Drops settled payouts and outbid markers older than {@code olderThanMillis}. */
    public static void prunePayouts(long olderThanMillis) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            // Unsettled payouts are kept at any age. Outbid markers go by created_at alone, and
            // once pruned a marker can no longer be matched by placeBid's recovery.
            long cutoff = System.currentTimeMillis() - olderThanMillis;
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM " + payoutTable() + " WHERE settled = 1 AND settled_at < ?")) {
                ps.setLong(1, cutoff);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM " + outbidTable() + " WHERE created_at < ?")) {
                ps.setLong(1, cutoff);
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not prune settled auction refunds: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    // -------------------------------------------------------------------------------------
    // Expiry sweep
    // -------------------------------------------------------------------------------------

    /** Settles every listing past expiry. Returns the number settled. Safe to run on every server. */
    public static int sweepExpired(long nowMillis, double taxPercent) {
        // Collect ids first, then settle each in its own transaction, so one bad row cannot hold
        // up settlement of the rest.
        List<String> candidates = new ArrayList<>();
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id FROM " + listingTable() + " WHERE status = 0 AND expires_at <= ?")) {
                ps.setLong(1, nowMillis);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) candidates.add(rs.getString(1));
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not scan for expired listings: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }

        int settled = 0;
        for (String idStr : candidates) {
            if (settleExpired(UUID.fromString(idStr), nowMillis, taxPercent)) settled++;
        }
        return settled;
    }

    /** @return true if this call was the one that settled it. */
    private static boolean settleExpired(UUID id, long nowMillis, double taxPercent) {
        Connection c = null;
        try {
            // Does not call ensureSchema; it is only reached from sweepExpired, which already has.
            c = ShardDatabase.borrow();
            c.setAutoCommit(false);
            String seller; ItemStack stack; long currentBid; String bidder; long expiresAt; CompoundTag contents;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT seller, item, current_bid, bidder, expires_at, contents FROM " + listingTable()
                            + " WHERE id = ? AND status = 0 FOR UPDATE")) {
                ps.setString(1, id.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) { c.commit(); return false; } // settled by another server meanwhile
                    seller = rs.getString("seller");
                    stack = decodeStack(rs.getBytes("item"));
                    currentBid = rs.getLong("current_bid");
                    bidder = rs.getString("bidder");
                    expiresAt = rs.getLong("expires_at");
                    contents = decodeContents(rs.getBytes("contents")); // a BACKPACK'S contents, cross-mod
                }
            }
            // Re-check under the lock.
            if (nowMillis < expiresAt) { c.commit(); return false; }

            boolean hasBid = bidder != null && currentBid > 0;
            if (hasBid) {
                // The seller gets the winning bid minus tax, for example 2000 at 10% gives 1800.
                // The bidder's zeni already left them when the bid was placed.
                insertClaim(c, UUID.fromString(seller),
                        ClaimEntry.zeni(afterTax(currentBid, taxPercent),
                                "message.dmz_ragnarok.core.auction.reason.sold"));
                insertClaim(c, UUID.fromString(bidder),
                        ClaimEntry.item(stack, "message.dmz_ragnarok.core.auction.reason.won", contents));
            } else {
                // With no bid the item goes back to the seller with its backpack contents.
                insertClaim(c, UUID.fromString(seller),
                        ClaimEntry.item(stack, "message.dmz_ragnarok.core.auction.reason.expired", contents));
            }
            // Settles with a null buyer, so buyNowLandedFor never mistakes an expired sale for a
            // buy-now.
            settle(c, id, nowMillis);
            c.commit();
            return true;
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not settle expired listing {}: {}", id, t.toString());
            rollbackQuietly(c);
            return false;
        } finally {
            restore(c);
            ShardDatabase.release(c);
        }
    }

    // -------------------------------------------------------------------------------------
    // Migration
    // -------------------------------------------------------------------------------------

    /**
     * Carries the local auction listings and owed payouts into the shared tables. Listings already
     * present are left alone; claims are imported only by the first server to record the import
     * marker. Returns the number of listings imported, 0 on failure.
     */
    public static int importLocal(List<AuctionListing> listings, Map<UUID, List<ClaimEntry>> claims) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();

        // Listings are inserted before setAutoCommit(false), outside the claim transaction, so a
        // failed claim import does not undo them.
        int importedListings = 0;
        long now = System.currentTimeMillis();
        // INSERT IGNORE: a listing already in the shared table is left alone.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT IGNORE INTO " + listingTable()
                        + " (id, seller, seller_name, item, starting_bid, buynow, current_bid, bidder,"
                        + " bidder_name, posted_at, expires_at, status, updated_at, contents)"
                        + " VALUES (?,?,?,?,?,?,?,?,?,?,?,0,?,?)")) {
            for (AuctionListing l : listings) {
                ps.setString(1, l.id.toString());
                ps.setString(2, l.sellerId.toString());
                ps.setString(3, l.sellerName == null ? "" : l.sellerName);
                ps.setBytes(4, encodeStack(l.stack));
                ps.setLong(5, l.startingBid);
                ps.setLong(6, l.buyNowPrice);
                ps.setLong(7, l.currentBid);
                // The bidder is set only under the same rule readers use: a non-null bidder and a
                // bid above 0.
                if (l.currentBidderId != null && l.currentBid > 0) {
                    ps.setString(8, l.currentBidderId.toString());
                    ps.setString(9, l.currentBidderName == null ? "" : l.currentBidderName);
                } else {
                    ps.setNull(8, java.sql.Types.CHAR);
                    ps.setNull(9, java.sql.Types.VARCHAR);
                }
                ps.setLong(10, l.postedAtMillis);
                ps.setLong(11, l.expiresAtMillis);
                ps.setLong(12, now);
                // Contents are captured from the stack through the compat rather than taken from
                // the listing.
                setContents(ps, 13, captureContents(l.stack));
                ps.addBatch();
            }
            // Only rows actually inserted count; an ignored duplicate reports 0.
            for (int r : ps.executeBatch()) if (r > 0) importedListings++;
        }

        int importedClaims = 0;
        c.setAutoCommit(false);
        try {
            // Only the first server to record the marker imports its claims, so the same claims are
            // never queued twice.
            boolean wonImport;
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT IGNORE INTO " + importTable() + " (marker, imported_at) VALUES (?, ?)")) {
                ps.setString(1, CLAIM_IMPORT_MARKER);
                ps.setLong(2, now);
                // Affects 0 rows when another server already recorded the marker.
                wonImport = ps.executeUpdate() > 0;
            }
            // The marker is recorded even when this server has no claims to import. After that, no
            // server imports claims.
            if (wonImport && !claims.isEmpty()) {
                for (Map.Entry<UUID, List<ClaimEntry>> e : claims.entrySet()) {
                    for (ClaimEntry entry : e.getValue()) {
                        // Local item claims may carry no backpack contents; capture them from the stack.
                        if (entry.isItem && entry.backpackContents == null) {
                            CompoundTag captured = captureContents(entry.stack);
                            // Fills the contents into the caller's entry object.
                            if (captured != null && !captured.m_128456_()) entry.backpackContents = captured;
                        }
                        insertClaimAuto(c, e.getKey(), entry, now);
                        importedClaims++;
                    }
                }
            }
            c.commit();
        } catch (Throwable t) {
            rollbackQuietly(c);
            // Goes to the outer catch, which logs and returns 0 even when listings were already
            // inserted above.
            throw t;
        } finally {
            restore(c);
        }

            if (importedListings > 0 || importedClaims > 0) {
                LoggingHandler.sulog.warn("[shard] Carried {} local auction listing(s) and {} owed payout(s) into the"
                        + " shared table. Anything already there was left alone.", importedListings, importedClaims);
            }
            // The count covers listings only, not claims.
            return importedListings;
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not carry the local auction over: {}", t.toString());
            return 0;
        } finally {
            ShardDatabase.release(c);
        }
    }

    // -------------------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------------------

    private static AuctionListing readListing(ResultSet rs) throws Exception {
        // The contents column is not read here. Bidder fields stay unset when there is no bid.
        AuctionListing l = new AuctionListing();
        l.id = UUID.fromString(rs.getString("id"));
        l.sellerId = UUID.fromString(rs.getString("seller"));
        l.sellerName = rs.getString("seller_name");
        l.stack = decodeStack(rs.getBytes("item"));
        l.startingBid = rs.getLong("starting_bid");
        l.buyNowPrice = rs.getLong("buynow");
        l.currentBid = rs.getLong("current_bid");
        String bidder = rs.getString("bidder");
        if (bidder != null && l.currentBid > 0) {
            l.currentBidderId = UUID.fromString(bidder);
            l.currentBidderName = rs.getString("bidder_name");
        }
        l.postedAtMillis = rs.getLong("posted_at");
        l.expiresAtMillis = rs.getLong("expires_at");
        return l;
    }

    /** Used inside an open transaction. */
    private static void insertClaim(Connection c, UUID player, ClaimEntry entry) throws Exception {
        insertClaimAuto(c, player, entry, System.currentTimeMillis());
    }

    /** Inserts one claim row on the given connection; committing is up to the caller's connection state. */
    private static void insertClaimAuto(Connection c, UUID player, ClaimEntry entry, long createdAt)
            throws Exception {
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO " + claimTable() + " (player, payload, created_at) VALUES (?,?,?)")) {
            ps.setString(1, player.toString());
            ps.setBytes(2, encode(entry.save()));
            ps.setLong(3, createdAt);
            ps.executeUpdate();
        }
    }

    private static void settle(Connection c, UUID id, long now) throws SQLException {
        settle(c, id, now, null);
    }

    private static void settle(Connection c, UUID id, long now, UUID buyer) throws SQLException {
        // Settled rows are kept with status 1 rather than deleted, so listingPresent still finds
        // them.
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE " + listingTable() + " SET status = 1, buyer = ?, updated_at = ? WHERE id = ?")) {
            if (buyer == null) {
                ps.setNull(1, java.sql.Types.CHAR);
            } else {
                ps.setString(1, buyer.toString());
            }
            ps.setLong(2, now);
            ps.setString(3, id.toString());
            ps.executeUpdate();
        }
    }

    private static AuctionStore.Result rollbackFail(Connection c, String key, Object... args) {
        rollbackQuietly(c);
        return AuctionStore.Result.fail(key, args);
    }

    private static void rollbackQuietly(Connection c) {
        if (c == null) return;
        // Rolls back only in manual-commit mode. Errors are ignored because the connection is
        // released next anyway.
        try { if (!c.getAutoCommit()) c.rollback(); } catch (SQLException ignored) { }
    }

    private static void restore(Connection c) {
        if (c == null) return;
        // A connection left in auto-commit == false would affect the next borrower.
        try { if (!c.getAutoCommit()) c.setAutoCommit(true); } catch (SQLException ignored) { }
    }

    private static long afterTax(long amount, double taxPercent) {
        // Tax rounds down, in the seller's favour. For example, 999 at 5% is a tax of floor(49.95)
        // = 49, leaving 950. The result never drops below 0, whatever the amount or rate.
        if (taxPercent <= 0) return Math.max(0L, amount);
        long tax = (long) Math.floor(amount * (taxPercent / 100.0));
        return Math.max(0L, amount - tax);
    }

    /** Hands an auction item payout to a player. Leftovers drop at the player's feet, so a full
     *  inventory never deletes the item it cannot carry. */
    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        if (stack == null || stack.m_41619_()) return;
        ItemStack copy = stack.m_41777_();
        player.m_150109_().m_36054_(copy);
        if (!copy.m_41619_()) {
            player.m_36176_(copy, false); // spawns the remainder at the player's feet
        }
        player.f_36095_.m_38946_();
    }

    /**
     * A null stack is written as ItemStack.f_41583_, so the NOT NULL item column always gets
     * bytes.
     */
    private static byte[] encodeStack(ItemStack stack) throws Exception {
        CompoundTag tag = new CompoundTag();
        (stack == null ? ItemStack.f_41583_ : stack).m_41739_(tag);
        return encode(tag);
    }

    private static ItemStack decodeStack(byte[] bytes) throws Exception {
        // Normalize legacy item ids before parsing.
        return ItemStack.m_41712_(LegacyIds.normalizeItemTag(decode(bytes)));
    }

    // -------------------------------------------- backpack contents, across mods --------------------

    /** Reads a stack's stored backpack contents through the SophisticatedBackpacks compat. Null for
     *  empty stacks and for anything the compat returns no contents for. */
    private static CompoundTag captureContents(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        CompoundTag itemTag = stack.m_41739_(new CompoundTag());
        CompoundTag captured = SophisticatedBackpacksCompat.captureForTransfer(itemTag);
        return captured == null || captured.m_128456_() ? null : captured;
    }

    private static void setContents(PreparedStatement ps, int index, CompoundTag contents) throws Exception {
        // Null or empty contents are stored as SQL NULL.
        if (contents == null || contents.m_128456_()) ps.setNull(index, java.sql.Types.BLOB);
        else ps.setBytes(index, encode(contents));
    }

    private static CompoundTag decodeContents(byte[] bytes) throws Exception {
        // A NULL or zero-length column reads back as no contents.
        if (bytes == null || bytes.length == 0) return null;
        CompoundTag tag = decode(bytes);
        return tag.m_128456_() ? null : tag;
    }

    private static byte[] encode(CompoundTag tag) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NbtIo.m_128947_(tag, out);
        return out.toByteArray();
    }

    private static CompoundTag decode(byte[] bytes) throws Exception {
        return NbtIo.m_128939_(new ByteArrayInputStream(bytes));
    }

    private static synchronized void ensureSchema() throws SQLException {
        // One thread at a time: two threads checking for a missing column at once would both add it,
        // and the second fails.
        if (ready) return;
        ShardDatabase.ensureSchema();
        Connection c = ShardDatabase.borrow();
        try (Statement s = c.createStatement()) {
            // This definition lacks contents and buyer; they are added below so tables created
            // before those columns get them too.
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + listingTable() + " ("
                    + "  id CHAR(36) NOT NULL PRIMARY KEY,"
                    + "  seller CHAR(36) NOT NULL,"
                    + "  seller_name VARCHAR(64) NOT NULL,"
                    + "  item LONGBLOB NOT NULL,"
                    + "  starting_bid BIGINT NOT NULL,"
                    + "  buynow BIGINT NOT NULL DEFAULT 0,"
                    + "  current_bid BIGINT NOT NULL DEFAULT 0,"
                    + "  bidder CHAR(36) NULL,"
                    + "  bidder_name VARCHAR(64) NULL,"
                    + "  posted_at BIGINT NOT NULL,"
                    + "  expires_at BIGINT NOT NULL,"
                    + "  status TINYINT NOT NULL DEFAULT 0,"
                    + "  updated_at BIGINT NOT NULL,"
                    + "  INDEX idx_status (status),  INDEX idx_seller (seller),  INDEX idx_expires (expires_at)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + claimTable() + " ("
                    + "  claim_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + "  player CHAR(36) NOT NULL,"
                    + "  payload LONGBLOB NOT NULL,"
                    + "  created_at BIGINT NOT NULL,"
                    + "  INDEX idx_player (player)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + importTable() + " ("
                    + "  marker VARCHAR(64) NOT NULL PRIMARY KEY,"
                    + "  imported_at BIGINT NOT NULL"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + payoutTable() + " ("
                    + "  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + "  payee CHAR(36) NOT NULL,"
                    + "  amount BIGINT NOT NULL,"
                    + "  reason VARCHAR(32) NOT NULL,"
                    + "  settled TINYINT NOT NULL DEFAULT 0,"
                    + "  created_at BIGINT NOT NULL,"
                    + "  settled_at BIGINT NULL,"
                    + "  created_by VARCHAR(64) NOT NULL,"
                    + "  INDEX idx_payee_settled (payee, settled),  INDEX idx_settled (settled)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // The primary key is the outbid marker's identity: one marker per listing, bidder and
            // amount.
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + outbidTable() + " ("
                    + "  listing CHAR(36) NOT NULL,"
                    + "  bidder CHAR(36) NOT NULL,"
                    + "  amount BIGINT NOT NULL,"
                    + "  created_at BIGINT NOT NULL,"
                    + "  PRIMARY KEY (listing, bidder, amount),"
                    + "  INDEX idx_created (created_at)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // Columns that an existing listing table may lack; each is added only when absent.
            addColumnIfMissing(c, listingTable(), "contents", "LONGBLOB NULL");
            addColumnIfMissing(c, listingTable(), "buyer", "CHAR(36) NULL");
            // Set only after every statement succeeds, so a failure is retried on the next call.
            ready = true;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /** Adds a column only when information_schema does not list it, since MySQL lacks {@code ADD COLUMN IF NOT EXISTS}. */
    private static void addColumnIfMissing(Connection c, String table, String column, String definition)
            throws SQLException {
        ShardDatabase.addColumnIfMissing(c, table, column, definition);
    }
}
