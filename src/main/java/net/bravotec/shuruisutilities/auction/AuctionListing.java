/*
 * Holds one listing's state: seller, item, prices, the top bid and its bidder, and the post and
 * expiry times in epoch milliseconds. The predicates isExpired, hasBid and hasBuyNow decide which
 * auction actions are allowed. save and load turn the listing into a compound under fixed keys and
 * back, so a key renamed in one must be renamed in the other.
 */
package net.bravotec.shuruisutilities.auction;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** One item up for auction, as the local store and the shared auction table hold it. */
public class AuctionListing {

    public UUID id;
    public UUID sellerId;
    public String sellerName;
    public ItemStack stack = ItemStack.f_41583_;
    public long startingBid;
    /** 0 = no buy-now price. */
    public long buyNowPrice;
    public long currentBid;
    public UUID currentBidderId;
    public String currentBidderName;
    public long postedAtMillis;
    public long expiresAtMillis;
    /** Backpack contents that travel with the item on a network; null when none. */
    public CompoundTag backpackContents;

    /**
     * Expiry is inclusive: when nowMillis equals expiresAtMillis the listing already counts as
     * expired.
     */
    public boolean isExpired(long nowMillis) {
        return nowMillis >= expiresAtMillis;
    }

    /**
     * A listing needs both a bidder and a positive amount to count as bid on, so a bidder with a
     * zero bid counts as unbid.
     */
    public boolean hasBid() {
        return currentBidderId != null && currentBid > 0;
    }

    /** Buy-now stays open until the bidding reaches its price. */
    public boolean hasBuyNow() {
        // For example, with buy-now 500 and a top bid of 400, buy-now is still offered; a top bid
        // of 500 closes it.
        return buyNowPrice > 0 && (!hasBid() || currentBid < buyNowPrice);
    }

    CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128362_("id", id);
        t.m_128362_("seller", sellerId);
        // A null name is stored as an empty string, so after load it is empty rather than null.
        t.m_128359_("sellerName", sellerName == null ? "" : sellerName);
        t.m_128365_("item", stack.m_41739_(new CompoundTag()));
        t.m_128356_("startingBid", startingBid);
        t.m_128356_("buyNow", buyNowPrice);
        t.m_128356_("currentBid", currentBid);
        // Bidder fields are written only when there is a bidder, and load restores them only when
        // that entry exists, so an unbid listing reads back with a null bidder.
        if (currentBidderId != null) {
            t.m_128362_("bidder", currentBidderId);
            t.m_128359_("bidderName", currentBidderName == null ? "" : currentBidderName);
        }
        t.m_128356_("postedAt", postedAtMillis);
        t.m_128356_("expiresAt", expiresAtMillis);
        if (backpackContents != null) t.m_128365_("contents", backpackContents);
        return t;
    }

    static AuctionListing load(CompoundTag t) {
        AuctionListing l = new AuctionListing();
        l.id = t.m_128342_("id");
        l.sellerId = t.m_128342_("seller");
        l.sellerName = t.m_128461_("sellerName");
        l.stack = ItemStack.m_41712_(t.m_128469_("item"));
        l.startingBid = t.m_128454_("startingBid");
        l.buyNowPrice = t.m_128454_("buyNow");
        l.currentBid = t.m_128454_("currentBid");
        if (t.m_128403_("bidder")) {
            l.currentBidderId = t.m_128342_("bidder");
            l.currentBidderName = t.m_128461_("bidderName");
        }
        l.postedAtMillis = t.m_128454_("postedAt");
        l.expiresAtMillis = t.m_128454_("expiresAt");
        // The contents entry exists only for a non-null value, so a null field survives a save and
        // load as null.
        if (t.m_128441_("contents")) l.backpackContents = t.m_128469_("contents");
        return l;
    }
}
