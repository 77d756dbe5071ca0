/*
 * Carries the auction screen's state from server to client: the currency, the player's listing
 * limits and fees, a per-viewer view of each open listing, and the claims waiting for them. encode
 * writes the fields in a fixed order with each list prefixed by its size, and decode reads them
 * back in exactly that order. register ties the class to the network channel and routes the
 * screen's replies to the server handler.
 */
package net.bravotec.shuruisutilities.auction.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.bravotec.shuruisutilities.auction.AuctionServer;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.hub.PacketEditorAction;

/**
 * Server to client: opens or refreshes the auction house screen with the open listings, the
 * player's limits and what they can collect. The screen answers with {@link PacketEditorAction}
 * under the screen id {@link #SCREEN} ({@code create <start> <buynow> <sort>}, {@code bid <id>
 * <amount> <sort>}, {@code buynow <id> <sort>}, {@code cancel <id> <sort>}, {@code claim <sort>}),
 * handled by {@link AuctionServer#handle}.
 */
public class PacketOpenAuction {

    /**
     * The screen id the client's replies carry; register maps it to AuctionServer.handle, so both
     * sides must use this same string.
     */
    public static final String SCREEN = "auction";

    /** Puts the packet on the suite's channel and answers its screen; NetworkUtils.init calls it at the start. */
    public static void register() {
        // encode and decode must stay symmetric: a field added to one and not the other at the
        // same position misaligns every field read after it.
        NetworkUtils.toClient(PacketOpenAuction.class, PacketOpenAuction::encode, PacketOpenAuction::decode);
        PacketEditorAction.register(SCREEN, AuctionServer::handle);
    }

    /** One open listing as the player sees it. */
    public static class ListingView {
        public UUID id;
        public String sellerName;
        public ItemStack stack;
        public long startingBid;
        public long buyNowPrice;
        public long currentBid;
        public String bidderName;
        /**
         * Time left rather than an absolute expiry time.
         */
        public long remainingMillis;
        /**
         * own and topBidder are worked out for the viewing player, so the same listing gives
         * different views to different players.
         */
        public boolean own;
        public boolean topBidder;

        @Override
        public String toString() {
            // bidderName must be non-null; an empty name means no bidder and drops the "by" part.
            return "{" + id + " " + stack + " by " + sellerName + " start " + startingBid + " buynow " + buyNowPrice
                    + " bid " + currentBid + (bidderName.isEmpty() ? "" : " by " + bidderName) + "}";
        }
    }

    /** One thing the player can collect. */
    public static class ClaimView {
        public boolean isItem;
        public ItemStack stack;
        public long zeni;
        public String reasonKey;

        @Override
        public String toString() {
            return "{" + (isItem ? stack.toString() : zeni + " zeni") + " " + reasonKey + "}";
        }
    }

    /**
     * Starts empty rather than null because it is written as a string on encode.
     */
    public String currency = "";
    public int activeCount;
    public int maxListings;
    public boolean canList;
    public long listingFee;
    public long minIncrement;
    public double saleTaxPercent;
    public List<ListingView> listings = new ArrayList<>();
    public List<ClaimView> claims = new ArrayList<>();

    public static void encode(PacketOpenAuction msg, FriendlyByteBuf buf) {
        buf.writeUtf(msg.currency);
        buf.writeVarInt(msg.activeCount);
        buf.writeVarInt(msg.maxListings);
        buf.writeBoolean(msg.canList);
        buf.writeLong(msg.listingFee);
        buf.writeLong(msg.minIncrement);
        buf.writeDouble(msg.saleTaxPercent);
        // Each list is sent as its size followed by its elements; decode uses that size as its
        // loop count.
        buf.writeVarInt(msg.listings.size());
        for (ListingView v : msg.listings) {
            buf.writeUUID(v.id);
            buf.writeUtf(v.sellerName);
            buf.writeItem(v.stack);
            buf.writeLong(v.startingBid);
            buf.writeLong(v.buyNowPrice);
            buf.writeLong(v.currentBid);
            // The string fields go out as strings, so sellerName and bidderName must be set, even
            // as empty strings, before encoding.
            buf.writeUtf(v.bidderName);
            buf.writeLong(v.remainingMillis);
            buf.writeBoolean(v.own);
            buf.writeBoolean(v.topBidder);
        }
        buf.writeVarInt(msg.claims.size());
        for (ClaimView c : msg.claims) {
            buf.writeBoolean(c.isItem);
            // The stack is written for zeni claims too, so it must be set on those as well.
            buf.writeItem(c.stack);
            buf.writeLong(c.zeni);
            buf.writeUtf(c.reasonKey);
        }
    }

    public static PacketOpenAuction decode(FriendlyByteBuf buf) {
        PacketOpenAuction msg = new PacketOpenAuction();
        msg.currency = buf.readUtf();
        msg.activeCount = buf.readVarInt();
        msg.maxListings = buf.readVarInt();
        msg.canList = buf.readBoolean();
        msg.listingFee = buf.readLong();
        msg.minIncrement = buf.readLong();
        msg.saleTaxPercent = buf.readDouble();
        // Counts down from the size read; a size of zero reads nothing and leaves the default
        // empty list.
        for (int n = buf.readVarInt(); n > 0; n--) {
            ListingView v = new ListingView();
            v.id = buf.readUUID();
            v.sellerName = buf.readUtf();
            v.stack = buf.readItem();
            v.startingBid = buf.readLong();
            v.buyNowPrice = buf.readLong();
            v.currentBid = buf.readLong();
            v.bidderName = buf.readUtf();
            v.remainingMillis = buf.readLong();
            v.own = buf.readBoolean();
            v.topBidder = buf.readBoolean();
            msg.listings.add(v);
        }
        // Claims are read only after every listing, matching the order encode wrote them.
        for (int n = buf.readVarInt(); n > 0; n--) {
            ClaimView c = new ClaimView();
            c.isItem = buf.readBoolean();
            c.stack = buf.readItem();
            c.zeni = buf.readLong();
            c.reasonKey = buf.readUtf();
            msg.claims.add(c);
        }
        return msg;
    }
}
