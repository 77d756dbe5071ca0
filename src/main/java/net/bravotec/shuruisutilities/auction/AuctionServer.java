/*
 * Serves the auction screen and its actions to one player on the server. Each request passes the
 * permission check. It then works either directly on the per-server AuctionStore, or, when
 * ShardAuction is active, through ShardExecutor tasks whose results come back to the server thread
 * via server.execute. There the player is looked up again by UUID, because she may have left
 * meanwhile. Every action ends by reopening the view with the sort key taken from the last
 * argument, so the client receives a fresh PacketOpenAuction from pushView, with feedback in green
 * (confirm) or red (fail) chat.
 */
package net.bravotec.shuruisutilities.auction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.bravotec.shuruisutilities.KeyGate;
import net.bravotec.shuruisutilities.auction.network.PacketOpenAuction;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.compat.sophisticatedbackpacks.SophisticatedBackpacksCompat;
import net.bravotec.shuruisutilities.economy.EconomyManager;
import net.bravotec.shuruisutilities.hub.HubServer;
import net.bravotec.shuruisutilities.shard.ShardAuction;
import net.bravotec.shuruisutilities.shard.ShardExecutor;
import net.bravotec.shuruisutilities.trade.TradeEscrow;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Server side of the auction: builds the view sent to the player and runs her actions,
 * either on the local {@link AuctionStore} or, when the shard auction is active, through
 * {@link ShardAuction} on the shard executor with results handed back to the server thread.
 */
public final class AuctionServer {
    /**
     * Used when no sort key is given; the default branch of sort orders by expiry, so this key and
     * any unrecognised key give the same earliest-ending-first order.
     */
    private static final String DEFAULT_SORT = "ending_soon";

    private AuctionServer() {
    }

    /** Admins, or holders of {@code su.auction}, while the module is enabled and unlocked. */
    public static boolean canUse(ServerPlayer player) {
        return AuctionModule.enabled() && KeyGate.unlocked()
                && (player.m_20310_(2) || HubServer.has(player, "su.auction"));
    }

    /**
     * Opens with the default sort, earliest expiry first.
     */
    public static void open(ServerPlayer player) {
        open(player, DEFAULT_SORT);
    }

    /** Opens the auction; every branch ends in the same pushed view. */
    public static void open(ServerPlayer player, String sortKey) {
        if (!canUse(player)) return;
        if (ShardAuction.active()) {
            // Shared auction: read off-thread, then push the view on the server thread.
            UUID uuid = player.m_20148_();
            MinecraftServer server = player.m_20194_();
            ShardExecutor.submit(() -> {
                List<AuctionListing> source = ShardAuction.openListings();
                int activeCount = ShardAuction.activeCountFor(uuid);
                List<ClaimEntry> claims = ShardAuction.claimsFor(uuid);
                // Without a server the data just read is dropped and no view is sent.
                if (server == null) return;
                server.execute(() -> {
                    ServerPlayer p = server.m_6846_().m_11259_(uuid);
                    if (p != null) {
                        pushView(p, sortKey, source, activeCount, claims);
                    }
                });
            });
            return;
        }
        // Local path: listings, the active count and claims are read from the store and the view
        // is pushed within the same call.
        AuctionStore store = AuctionStore.get(player.m_20194_());
        pushView(player, sortKey, new ArrayList<>(store.allListings()),
                store.activeCountFor(player.m_20148_()), store.claimsFor(player.m_20148_()));
    }

    private static void pushView(ServerPlayer player, String sortKey, List<AuctionListing> source,
                                 int activeCount, List<ClaimEntry> claims) {
        UUID me = player.m_20148_();
        // One timestamp serves both the expiry filter and the countdowns, so both are measured
        // against the same instant.
        long now = System.currentTimeMillis();
        List<AuctionListing> open = new ArrayList<>();
        for (AuctionListing listing : source) {
            if (!listing.isExpired(now)) {          // expired listings are hidden
                open.add(listing);
            }
        }
        // Only the filtered list is reordered; the source list keeps its order.
        sort(open, sortKey);

        PacketOpenAuction pkt = new PacketOpenAuction();
        pkt.currency = EconomyManager.currencyName();
        pkt.activeCount = activeCount;
        pkt.maxListings = AuctionModule.maxActiveListings();
        // Computed from the count at read time for the client's benefit, e.g. 5 active of 5
        // allowed gives false; handleCreate checks the limit again before listing.
        pkt.canList = pkt.activeCount < pkt.maxListings;
        pkt.listingFee = AuctionModule.listingFee();
        pkt.minIncrement = AuctionModule.minBidIncrement();
        pkt.saleTaxPercent = AuctionModule.saleTaxPercent();
        for (AuctionListing listing : open) {
            PacketOpenAuction.ListingView v = new PacketOpenAuction.ListingView();
            v.id = listing.id;
            v.sellerName = listing.sellerName;
            v.stack = listing.stack.m_41777_();
            v.startingBid = listing.startingBid;
            // Listings without buy-it-now send 0 here, the same value handleCreate accepts as
            // meaning none.
            v.buyNowPrice = listing.hasBuyNow() ? listing.buyNowPrice : 0L;
            v.currentBid = listing.currentBid;
            // A listing with no bidder sends an empty name, so the field is never null in the
            // packet.
            v.bidderName = listing.currentBidderName == null ? "" : listing.currentBidderName;
            // Clamped at zero, e.g. a listing whose expiry passed 1000 ms ago shows 0, not -1000.
            v.remainingMillis = Math.max(0L, listing.expiresAtMillis - now);
            v.own = listing.sellerId.equals(me);
            // Written with me as the receiver because currentBidderId may be null before any bid,
            // whereas sellerId is the receiver in the line above.
            v.topBidder = me.equals(listing.currentBidderId);
            pkt.listings.add(v);
        }
        for (ClaimEntry entry : claims) {
            PacketOpenAuction.ClaimView c = new PacketOpenAuction.ClaimView();
            c.isItem = entry.isItem;
            // Money claims carry an empty stack in place of an item.
            c.stack = entry.isItem ? entry.stack.m_41777_() : ItemStack.f_41583_;
            c.zeni = entry.zeni;
            c.reasonKey = entry.reasonKey;
            pkt.claims.add(c);
        }
        NetworkUtils.sendTo(pkt, player);
    }

    /** Sorts in place; the effective price is the current bid once there is one. */
    private static void sort(List<AuctionListing> list, String sortKey) {
        Comparator<AuctionListing> cmp;
        // A null key falls back to the default; keys outside the three named cases reach the
        // default branch.
        switch (sortKey == null ? DEFAULT_SORT : sortKey) {
            // Newest first: posting time compared in descending order.
            case "newest" -> cmp = Comparator.comparingLong((AuctionListing l) -> l.postedAtMillis).reversed();
            case "price_low" -> cmp = Comparator.comparingLong(AuctionServer::priceKey);
            case "price_high" -> cmp = Comparator.comparingLong(AuctionServer::priceKey).reversed();
            default -> cmp = Comparator.comparingLong(l -> l.expiresAtMillis);
        }
        list.sort(cmp);
    }

    /**
     * E.g. starting bid 100 with a current bid of 150 sorts as 150; with no bid it sorts as 100.
     */
    private static long priceKey(AuctionListing l) {
        return l.hasBid() ? l.currentBid : l.startingBid;
    }

    // --- actions ---

    /** Runs one action; the last argument is the sort key for the reopened view. */
    public static void handle(ServerPlayer player, String action, List<String> args) {
        if (!canUse(player)) return;
        // The sort key is always the last argument, so create sends (start, buynow, sort) and bid
        // (id, amount, sort); if a client omits it, bid args [id, 50] give sort "50", which falls
        // to the default order.
        String sort = sortOf(args);
        // Sampled once so the whole action stays on either the local or the shard path.
        boolean shared = ShardAuction.active();
        switch (action) {
            case "create" -> handleCreate(player, args, sort, shared);
            case "bid" -> handleBid(player, args, sort, shared);
            case "buynow" -> handleBuyNow(player, args, sort, shared);
            case "cancel" -> handleCancel(player, args, sort, shared);
            case "claim" -> handleClaim(player, sort, shared);
            // Unknown actions do nothing but reopen the view.
            default -> open(player, sort);   // unknown -> just (re)open
        }
    }

    private static void handleCreate(ServerPlayer player, List<String> args, String sort, boolean shared) {
        // Fewer than two arguments reopen the view without any message.
        if (args.size() < 2) { open(player, sort); return; }   // needs (start, buynow)
        // Checked before parsing so an empty hand is reported first; takeItemAndBuildListing
        // checks again because on the shard path it runs later.
        if (player.m_21205_().m_41619_()) {
            fail(player, "message.dmz_ragnarok.core.auction.hold_item");
            open(player, sort);
            return;
        }
        // An unparseable start becomes -1 and is rejected below; an unparseable buy-now becomes 0,
        // meaning no buy-it-now.
        long start = parseLong(args.get(0), -1);
        long buyNow = parseLong(args.get(1), 0);   // 0 = no buy-it-now
        if (start < 1) {
            fail(player, "message.dmz_ragnarok.core.auction.bad_start");
            open(player, sort);
            return;
        }
        // A buy-now price, if set, must not be below the opening bid.
        if (buyNow >= 0 && !(buyNow > 0 && buyNow < start)) {
            if (!shared) {
                AuctionStore store = AuctionStore.get(player.m_20194_());
                // The limit is checked before any fee is charged or item taken.
                if (store.activeCountFor(player.m_20148_()) >= AuctionModule.maxActiveListings()) {
                    fail(player, "message.dmz_ragnarok.core.auction.too_many", AuctionModule.maxActiveListings());
                    open(player, sort);
                    return;
                }
                AuctionListing listing = takeItemAndBuildListing(player, start, buyNow, false);
                if (listing != null) {
                    store.addListing(listing);
                    // Runs only after the item has left the hand and the listing is in the store.
                    TradeEscrow.savePlayers(player.m_20194_(), player.m_20148_());
                    confirm(player, "message.dmz_ragnarok.core.auction.listed");
                }
                open(player, sort);
                return;
            }
            UUID pid = player.m_20148_();
            MinecraftServer server = player.m_20194_();
            // Shared create takes four hops: count the listings off-thread, then take the fee and
            // item on the server thread, then record the listing off-thread, then report on the
            // server thread.
            ShardExecutor.submit(() -> {
                int activeCount = ShardAuction.activeCountFor(pid);
                if (server == null) return;
                server.execute(() -> {
                    ServerPlayer p = server.m_6846_().m_11259_(pid);
                    if (p == null) return;
                    if (activeCount >= AuctionModule.maxActiveListings()) {
                        fail(p, "message.dmz_ragnarok.core.auction.too_many", AuctionModule.maxActiveListings());
                        open(p, sort);
                        return;
                    }
                    AuctionListing listing = takeItemAndBuildListing(p, start, buyNow, true);
                    if (listing == null) {
                        open(p, sort);
                        return;
                    }
                    // By now the fee is charged and the item taken, so a failed add below must
                    // give both back.
                    ShardExecutor.submit(() -> {
                        boolean ok = ShardAuction.addListing(listing);
                        server.execute(() -> {
                            // May be null if the seller left; on success the save still runs and
                            // only the message and view are skipped.
                            ServerPlayer pp = server.m_6846_().m_11259_(pid);
                            if (ok) {
                                TradeEscrow.savePlayers(server, pid);
                                if (pp != null) {
                                    confirm(pp, "message.dmz_ragnarok.core.auction.listed");
                                    open(pp, sort);
                                }
                                return;
                            }
                            // The listing was not recorded: refund the fee and return the item.
                            long fee = AuctionModule.listingFee();
                            if (fee > 0L) {
                                ShardExecutor.submit(() -> ShardAuction.refundDurable(pid, fee));
                            }
                            if (pp != null) {
                                // Backpack contents captured at listing time are restored before
                                // the stack is handed back.
                                SophisticatedBackpacksCompat.restoreToStore(listing.backpackContents);
                                giveOrDrop(pp, listing.stack);
                                fail(pp, "message.dmz_ragnarok.core.auction.gone");
                                open(pp, sort);
                            } else {
                                // For an offline seller the item becomes a claim with the
                                // cancelled reason, which her next claim action delivers.
                                ClaimEntry back = ClaimEntry.item(listing.stack,
                                        "message.dmz_ragnarok.core.auction.reason.cancelled", listing.backpackContents);
                                ShardExecutor.submit(() -> {
                                    // queueClaim reports failure through its return value; that
                                    // case is only logged, with the item still held by the listing
                                    // object.
                                    if (!ShardAuction.queueClaim(pid, back)) {
                                        LoggingHandler.sulog.error("[shard] Auction listing for {} failed to record, they had left, AND their return claim could not be queued; their item may need admin recovery. Fee refunded.",
                                                pid);
                                    }
                                });
                            }
                        });
                    });
                });
            });
            return;
        }
        // Reached only when the buy-now check above failed.
        fail(player, "message.dmz_ragnarok.core.auction.bad_buynow");
        open(player, sort);
    }

    /**
     * Charges the listing fee, takes the held stack out of the main hand and builds a
     * listing around it; returns null (after reporting) if it can't be made.
     */
    private static AuctionListing takeItemAndBuildListing(ServerPlayer player, long start, long buyNow,
                                                          boolean shared) {
        // Read again here because on the shard path this runs after a thread hop and the hand may
        // have changed.
        ItemStack held = player.m_21205_();
        if (held.m_41619_()) {
            fail(player, "message.dmz_ragnarok.core.auction.hold_item");
            return null;
        }
        long fee = AuctionModule.listingFee();
        // The fee is charged before the hand is cleared, so a refused payment leaves the item
        // where it was.
        if (!EconomyManager.trySpend(player.m_20148_(), fee)) {   // the listing fee, up front
            fail(player, "message.dmz_ragnarok.core.auction.cant_afford_fee", EconomyManager.format(fee));
            return null;
        }
        ItemStack listed = held.m_41777_();
        // The hand is cleared only after the listed copy has been made.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player.f_36095_.m_38946_();
        long now = System.currentTimeMillis();
        AuctionListing listing = new AuctionListing();
        listing.id = UUID.randomUUID();
        listing.sellerId = player.m_20148_();
        listing.sellerName = player.m_36316_().getName();
        listing.stack = listed;
        listing.startingBid = start;
        listing.buyNowPrice = buyNow;
        listing.currentBid = 0L;
        listing.postedAtMillis = now;
        // E.g. a duration of 86,400,000 ms makes the listing expire one day after posting.
        listing.expiresAtMillis = now + AuctionModule.listingDurationMillis();
        // Shared listings carry the backpack contents of the listed item for transfer.
        if (shared) {
            // Local listings leave backpackContents unset; only shard listings capture it from the
            // stack's tag.
            CompoundTag listedTag = listed.m_41739_(new CompoundTag());
            listing.backpackContents = SophisticatedBackpacksCompat.captureForTransfer(listedTag);
        }
        return listing;
    }

    private static void handleBid(ServerPlayer player, List<String> args, String sort, boolean shared) {
        // Missing arguments reopen the view silently.
        if (args.size() < 2) { open(player, sort); return; }
        UUID id = parseUuid(args.get(0));
        long amount = parseLong(args.get(1), -1);
        // A bad id or an amount below 1 reopens silently; the minimum increment is checked by
        // placeBid, not here.
        if (id == null || amount < 1) { open(player, sort); return; }
        String name = player.m_36316_().getName();
        UUID pid = player.m_20148_();
        long inc = AuctionModule.minBidIncrement();
        if (!shared) {
            report(player, AuctionStore.get(player.m_20194_()).placeBid(player.m_20194_(), id, pid,
                    name, amount, inc));
            open(player, sort);
            return;
        }
        MinecraftServer server = player.m_20194_();
        // The shard result reaches the player through deliverResult on the server thread.
        ShardExecutor.submit(() -> deliverResult(server, pid, sort,
                ShardAuction.placeBid(id, pid, name, amount, inc)));
    }

    private static void handleBuyNow(ServerPlayer player, List<String> args, String sort, boolean shared) {
        if (args.isEmpty()) { open(player, sort); return; }
        UUID id = parseUuid(args.get(0));
        if (id == null) { open(player, sort); return; }
        String name = player.m_36316_().getName();
        UUID pid = player.m_20148_();
        // Passed on as a percentage to the store or shard buy.
        double tax = AuctionModule.saleTaxPercent();
        if (!shared) {
            report(player, AuctionStore.get(player.m_20194_()).buyNow(player.m_20194_(), id, pid, name, tax));
            open(player, sort);
            return;
        }
        MinecraftServer server = player.m_20194_();
        ShardExecutor.submit(() -> deliverResult(server, pid, sort, ShardAuction.buyNow(id, pid, name, tax)));
    }

    private static void handleCancel(ServerPlayer player, List<String> args, String sort, boolean shared) {
        if (args.isEmpty()) { open(player, sort); return; }
        UUID id = parseUuid(args.get(0));
        if (id == null) { open(player, sort); return; }
        UUID pid = player.m_20148_();
        if (!shared) {
            // Ownership of the listing is checked by the store's cancel, which gets the caller's
            // id.
            report(player, AuctionStore.get(player.m_20194_()).cancel(id, pid));
            open(player, sort);
            return;
        }
        MinecraftServer server = player.m_20194_();
        ShardExecutor.submit(() -> deliverResult(server, pid, sort, ShardAuction.cancel(id, pid)));
    }

    /** Collects all of the player's claims and reports how many were collected. */
    private static void handleClaim(ServerPlayer player, String sort, boolean shared) {
        if (!shared) {
            // collectAll hands the items over on this thread and returns how many claims it
            // collected.
            int claimed = AuctionStore.get(player.m_20194_()).collectAll(player.m_20194_(), player);
            reportClaim(player, claimed);
            open(player, sort);
            return;
        }
        UUID pid = player.m_20148_();
        MinecraftServer server = player.m_20194_();
        ShardExecutor.submit(() -> {
            // Claims are taken off-thread before knowing whether the player is still online.
            ShardAuction.Collected collected = ShardAuction.takeClaims(pid);
            if (server == null) return;
            server.execute(() -> {
                ServerPlayer p = server.m_6846_().m_11259_(pid);
                if (p == null) {
                    // She left meanwhile: put the taken item claims back.
                    if (!collected.items().isEmpty()) {
                        // Item claims taken for a player who has since left are put back for a
                        // later sweep.
                        ShardExecutor.submit(() -> ShardAuction.restoreClaims(pid, collected.items()));
                    }
                    return;
                }
                // E.g. 2 delivered item claims plus 3 money claims report 5.
                int claimed = ShardAuction.deliverClaims(p, collected.items()) + collected.zeniCount();
                reportClaim(p, claimed);
                open(p, sort);
            });
        });
    }

    /** Hands a shard result back to the server thread and reports it if the player is still online. */
    private static void deliverResult(MinecraftServer server, UUID pid, String sort, AuctionStore.Result r) {
        // Without a server the result is dropped unreported.
        if (server == null) return;
        server.execute(() -> {
            ServerPlayer p = server.m_6846_().m_11259_(pid);
            if (p == null) return;
            report(p, r);
            open(p, sort);
        });
    }

    /** Reports a claim sweep from the number of pickups collected. */
    private static void reportClaim(ServerPlayer player, int claimed) {
        // A count of zero reports that nothing was there to collect.
        if (claimed > 0) confirm(player, "message.dmz_ragnarok.core.auction.collected", claimed);
        else fail(player, "message.dmz_ragnarok.core.auction.nothing_to_collect");
    }

    private static String sortOf(List<String> args) {
        // Empty arguments give the default sort.
        return args.isEmpty() ? DEFAULT_SORT : args.get(args.size() - 1);
    }

    /** Translates a {@link AuctionStore.Result} into the player's chat. */
    private static void report(ServerPlayer player, AuctionStore.Result r) {
        if (r.ok) confirm(player, r.messageKey, r.args);
        else fail(player, r.messageKey, r.args);
    }

    /** Gives a stack to the player, dropping whatever does not fit at their feet. */
    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        // Null or empty stacks are ignored.
        if (stack == null || stack.m_41619_()) return;
        ItemStack copy = stack.m_41777_();
        player.m_150109_().m_36054_(copy);
        // Whatever the inventory did not take is dropped at the player's position.
        if (!copy.m_41619_()) player.m_36176_(copy, false);
        player.f_36095_.m_38946_();
    }

    // --- chat ---

    private static void confirm(ServerPlayer player, String key, Object... args) {
        player.m_5661_(Component.m_237110_(key, args).m_130940_(ChatFormatting.GREEN), false);
    }

    private static void fail(ServerPlayer player, String key, Object... args) {
        player.m_5661_(Component.m_237110_(key, args).m_130940_(ChatFormatting.RED), false);
    }

    /**
     * Input is trimmed first; text that is not a whole number yields dflt.
     */
    private static long parseLong(String s, long dflt) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /**
     * Malformed ids yield null, which the action handlers answer by just reopening the view.
     */
    private static UUID parseUuid(String s) {
        try {
            return UUID.fromString(s.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
