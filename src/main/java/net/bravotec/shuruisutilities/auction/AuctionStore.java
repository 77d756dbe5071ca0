package net.bravotec.shuruisutilities.auction;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.compat.sophisticatedbackpacks.SophisticatedBackpacksCompat;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.economy.EconomyManager;
import net.bravotec.shuruisutilities.trade.TradeEscrow;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * The auction of a single server: open listings and what each player is owed, written to
 * {@code auction/auction.dat} in the SU folder on every change. Listed items and bid Zeni have
 * left their owners, so nothing here may be lost across a restart. The same rules hold as in the
 * shared auction of a network ({@code ShardAuction}).
 */
public final class AuctionStore {

    private static final String KEY = "message.dmz_ragnarok.core.auction.";

    /** The outcome of an auction action: a translation key with its arguments. */
    public static final class Result {
        public final boolean ok;
        public final String messageKey;
        public final Object[] args;

        private Result(boolean ok, String messageKey, Object[] args) {
            this.ok = ok;
            this.messageKey = messageKey;
            this.args = args;
        }

        public static Result ok(String messageKey, Object... args) {
            return new Result(true, messageKey, args);
        }

        public static Result fail(String messageKey, Object... args) {
            return new Result(false, messageKey, args);
        }
    }

    private static AuctionStore instance;
    private static MinecraftServer instanceServer;

    private final Map<UUID, AuctionListing> listings = new LinkedHashMap<>();
    private final Map<UUID, List<ClaimEntry>> claims = new LinkedHashMap<>();
    private final File file;

    private AuctionStore(File file) {
        this.file = file;
    }

    /** The store of this server, read from disk the first time a server asks for it. */
    public static synchronized AuctionStore get(MinecraftServer server) {
        if (instance == null || instanceServer != server) {
            instance = new AuctionStore(new File(new File(ShuruisUtilities.getSUDirectory(), "auction"), "auction.dat"));
            instance.read();
            instanceServer = server;
        }
        return instance;
    }

    public synchronized Collection<AuctionListing> allListings() {
        return new ArrayList<>(listings.values());
    }

    /** Listings of the seller not yet settled, expired ones awaiting the sweep included. */
    public synchronized int activeCountFor(UUID seller) {
        int n = 0;
        for (AuctionListing l : listings.values()) if (l.sellerId.equals(seller)) n++;
        return n;
    }

    public synchronized List<ClaimEntry> claimsFor(UUID player) {
        return new ArrayList<>(claims.getOrDefault(player, List.of()));
    }

    /** Every player's owed claims, copied. */
    public synchronized Map<UUID, List<ClaimEntry>> allClaims() {
        Map<UUID, List<ClaimEntry>> copy = new LinkedHashMap<>();
        claims.forEach((id, list) -> copy.put(id, new ArrayList<>(list)));
        return copy;
    }

    public synchronized void addListing(AuctionListing listing) {
        listings.put(listing.id, listing);
        write();
    }

    /** A bid must reach the starting bid, or beat the top bid by the increment; an outbid bidder is refunded as a claim. */
    public synchronized Result placeBid(MinecraftServer server, UUID id, UUID bidder, String bidderName,
                                        long amount, long minIncrement) {
        AuctionListing l = listings.get(id);
        if (l == null || l.isExpired(System.currentTimeMillis())) return Result.fail(KEY + "gone");
        if (l.sellerId.equals(bidder)) return Result.fail(KEY + "own");
        long minNext = l.hasBid() ? l.currentBid + Math.max(1L, minIncrement) : l.startingBid;
        if (amount < minNext) return Result.fail(KEY + "bid_too_low", minNext);
        if (!EconomyManager.trySpend(bidder, amount)) return Result.fail(KEY + "cant_afford");
        if (l.hasBid()) addClaim(l.currentBidderId, ClaimEntry.zeni(l.currentBid, KEY + "reason.outbid"));
        l.currentBid = amount;
        l.currentBidderId = bidder;
        l.currentBidderName = bidderName;
        write();
        return Result.ok(KEY + "bid_placed");
    }

    /** Buys at the buy-now price; the seller's proceeds are taxed. */
    public synchronized Result buyNow(MinecraftServer server, UUID id, UUID buyer, String buyerName, double taxPercent) {
        AuctionListing l = listings.get(id);
        if (l == null || l.isExpired(System.currentTimeMillis())) return Result.fail(KEY + "gone");
        if (l.sellerId.equals(buyer)) return Result.fail(KEY + "own");
        if (!l.hasBuyNow()) return Result.fail(KEY + "no_buynow");
        if (!EconomyManager.trySpend(buyer, l.buyNowPrice)) return Result.fail(KEY + "cant_afford");
        if (l.hasBid()) addClaim(l.currentBidderId, ClaimEntry.zeni(l.currentBid, KEY + "reason.outbid"));
        addClaim(l.sellerId, ClaimEntry.zeni(afterTax(l.buyNowPrice, taxPercent), KEY + "reason.sold"));
        addClaim(buyer, ClaimEntry.item(l.stack, KEY + "reason.bought", l.backpackContents));
        listings.remove(id);
        write();
        return Result.ok(KEY + "bought");
    }

    /** The seller takes a listing back, only while nobody has bid. */
    public synchronized Result cancel(UUID id, UUID requester) {
        AuctionListing l = listings.get(id);
        if (l == null) return Result.fail(KEY + "gone");
        if (!l.sellerId.equals(requester)) return Result.fail(KEY + "not_owner");
        if (l.hasBid()) return Result.fail(KEY + "has_bid");
        addClaim(requester, ClaimEntry.item(l.stack, KEY + "reason.cancelled", l.backpackContents));
        listings.remove(id);
        write();
        return Result.ok(KEY + "cancelled");
    }

    /** Hands the player every item and all the Zeni they are owed; returns how many claims that was. */
    public synchronized int collectAll(MinecraftServer server, ServerPlayer player) {
        List<ClaimEntry> owed = claims.remove(player.m_20148_());
        if (owed == null) return 0;
        // Written before paying out, so a crash midway cannot pay the same claim twice.
        write();
        for (ClaimEntry e : owed) {
            if (e.isItem) {
                SophisticatedBackpacksCompat.deliverToStore(e.backpackContents);
                TradeEscrow.giveOrDrop(player, e.stack.m_41777_());
            } else if (e.zeni > 0) {
                EconomyManager.add(player.m_20148_(), e.zeni);
            }
        }
        return owed.size();
    }

    /** Closes expired listings: the top bidder gets the item and the seller the taxed price; unsold items go back. */
    public synchronized void sweepExpired(long nowMillis, double taxPercent) {
        boolean changed = false;
        for (Iterator<AuctionListing> it = listings.values().iterator(); it.hasNext(); ) {
            AuctionListing l = it.next();
            if (!l.isExpired(nowMillis)) continue;
            if (l.hasBid()) {
                addClaim(l.sellerId, ClaimEntry.zeni(afterTax(l.currentBid, taxPercent), KEY + "reason.sold"));
                addClaim(l.currentBidderId, ClaimEntry.item(l.stack, KEY + "reason.won", l.backpackContents));
            } else {
                addClaim(l.sellerId, ClaimEntry.item(l.stack, KEY + "reason.expired", l.backpackContents));
            }
            it.remove();
            changed = true;
        }
        if (changed) write();
    }

    /** The price less the tax, rounded in the seller's favour. */
    private static long afterTax(long amount, double taxPercent) {
        if (taxPercent <= 0) return Math.max(0L, amount);
        return Math.max(0L, amount - (long) Math.floor(amount * (taxPercent / 100.0)));
    }

    private void addClaim(UUID player, ClaimEntry entry) {
        claims.computeIfAbsent(player, k -> new ArrayList<>()).add(entry);
    }

    private void read() {
        if (!file.isFile()) return;
        try (InputStream in = Files.newInputStream(file.toPath())) {
            CompoundTag root = NbtIo.m_128939_(in);
            ListTag open = root.m_128437_("listings", 10);
            for (int i = 0; i < open.size(); i++) {
                AuctionListing l = AuctionListing.load(open.m_128728_(i));
                listings.put(l.id, l);
            }
            CompoundTag owed = root.m_128469_("claims");
            for (String key : owed.m_128431_()) {
                ListTag list = owed.m_128437_(key, 10);
                for (int i = 0; i < list.size(); i++) addClaim(UUID.fromString(key), ClaimEntry.load(list.m_128728_(i)));
            }
        } catch (IOException | RuntimeException e) {
            LoggingHandler.sulog.error("[Auction] Could not read {}: {}", file, e.toString());
        }
    }

    private void write() {
        CompoundTag root = new CompoundTag();
        ListTag open = new ListTag();
        for (AuctionListing l : listings.values()) open.add(l.save());
        root.m_128365_("listings", open);
        CompoundTag owed = new CompoundTag();
        for (Map.Entry<UUID, List<ClaimEntry>> e : claims.entrySet()) {
            ListTag list = new ListTag();
            for (ClaimEntry c : e.getValue()) list.add(c.save());
            owed.m_128365_(e.getKey().toString(), list);
        }
        root.m_128365_("claims", owed);
        TradeEscrow.writeNbt(root, file, "[Auction] Could not write {}: {}");
    }
}
