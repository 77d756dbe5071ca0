package net.bravotec.shuruisutilities.trade;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.economy.EconomyManager;
import net.bravotec.shuruisutilities.trade.network.PacketOpenTrade;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/** One trade between two players. */
public class TradeSession {

    /**
     * Maximum number of stacks one player may have in an offer.
     */
    private static final int MAX_OFFER = 16;
    public final ServerPlayer playerA, playerB;
    public boolean confirmA = false, confirmB = false;
    public long stakeA = 0, stakeB = 0; // Zeni each player is staking into the trade
    private boolean finished = false;

    public TradeSession(ServerPlayer playerA, ServerPlayer playerB) {
        this.playerA = playerA; this.playerB = playerB;
    }

    public boolean isFinished() { return finished; }
    public boolean has(ServerPlayer p) { return p == playerA || p == playerB; }
    private boolean isA(ServerPlayer p) { return p == playerA; }

    private TradeEscrow escrow() { return TradeEscrow.get(playerA.m_20194_()); }

    /** Stage the whole stack in inventory slot `invSlot` into escrow, then view updates. */
    public void add(ServerPlayer p, int invSlot) {
        if (finished || !has(p)) return;
        if (isConfirmed(p)) return; // lock the offer
        if (escrow().offer(p.m_20148_()).size() >= MAX_OFFER) {
            ChatOutputHandler.chatError(p, "Your trade offer is full.");
            return;
        }
        Inventory inv = p.m_150109_();
        // Out-of-range slots are ignored, including the -1 produced by a bad parse.
        if (invSlot < 0 || invSlot >= inv.f_35974_.size()) return;
        ItemStack held = inv.f_35974_.get(invSlot);
        if (held.m_41619_()) return;
        // The stack is copied before its slot is emptied, so afterwards it exists only in escrow.
        ItemStack staged = held.m_41777_();
        inv.f_35974_.set(invSlot, ItemStack.f_41583_);
        p.f_36095_.m_38946_();
        escrow().add(p.m_20148_(), staged);
        // Any change to either offer clears both confirmations and refunds staked Zeni. This stops
        // anyone being held to terms that changed after they confirmed.
        resetConfirms();
        sendViews();
    }

    /** Un-stage escrow index back into the player's inventory (or drop). */
    public void remove(ServerPlayer p, int index) {
        if (finished || !has(p)) return;
        if (isConfirmed(p)) return;
        ItemStack stack = escrow().removeAt(p.m_20148_(), index);
        if (stack.m_41619_()) return;
        TradeEscrow.giveOrDrop(p, stack);
        resetConfirms();
        sendViews();
    }

    /** Set the Zeni the player is staking. Affordability is enforced when they confirm. */
    public void setZeni(ServerPlayer p, long amount) {
        if (finished || !has(p)) return;
        if (isConfirmed(p)) return; // lock the stake
        // Negative amounts become 0. The balance is not checked until confirm.
        long amt = Math.max(0, amount);
        if (isA(p)) stakeA = amt; else stakeB = amt;
        resetConfirms();
        sendViews();
    }

    public void toggleConfirm(ServerPlayer p) {
        if (finished || !has(p)) return;
        if (isConfirmed(p)) {
            // Unconfirm → release the staked Zeni back to the balance.
            refundZeni(p);
            setConfirm(p, false);
        } else {
            // Confirm → lock in and escrow the staked Zeni.
            if (!escrowZeni(p)) { sendViews(); return; } // can't afford
            setConfirm(p, true);
        }
        // The trade completes as soon as the second player confirms. There is no separate final
        // step.
        if (confirmA && confirmB) complete(); else sendViews();
    }

    private boolean isConfirmed(ServerPlayer p) { return isA(p) ? confirmA : confirmB; }
    private void setConfirm(ServerPlayer p, boolean v) { if (isA(p)) confirmA = v; else confirmB = v; }
    private long stakeOf(ServerPlayer p) { return isA(p) ? stakeA : stakeB; }

    /** Pull this player's staked Zeni out of their balance into escrow. False if can't afford. */
    private boolean escrowZeni(ServerPlayer p) {
        long stake = stakeOf(p);
        // A zero stake always succeeds and leaves the balance untouched.
        if (stake <= 0) return true;
        // The balance is debited first. The escrow record is written only if the spend succeeds.
        if (!EconomyManager.trySpend(p.m_20148_(), stake)) {
            ChatOutputHandler.chatError(p, "You do not have " + EconomyManager.format(stake) + " to stake.");
            return false;
        }
        TradeZeniEscrow.stake(p.m_20148_(), stake);
        return true;
    }

    /** Return this player's staked Zeni to their balance (no-op if not escrowed). */
    private void refundZeni(ServerPlayer p) {
        long owed = TradeZeniEscrow.clear(p.m_20148_());
        if (owed > 0) EconomyManager.add(p.m_20148_(), owed);
    }

    private void resetConfirms() {
        // Only a confirmed player has Zeni in escrow, so only that player gets a refund.
        if (confirmA) { refundZeni(playerA); confirmA = false; }
        if (confirmB) { refundZeni(playerB); confirmB = false; }
    }

    /** Both confirmed: swap items and settle the escrowed Zeni to the opposite party. */
    private void complete() {
        if (finished) return; // idempotent — never settle a trade twice
        // Set before any transfer, so a later complete() or cancel() returns immediately.
        finished = true;
        try {
            TradeEscrow e = escrow();
            List<ItemStack> fromA = e.takeAll(playerA.m_20148_());
            List<ItemStack> fromB = e.takeAll(playerB.m_20148_());
            for (ItemStack s : fromA) TradeEscrow.giveOrDrop(playerB, s);
            for (ItemStack s : fromB) TradeEscrow.giveOrDrop(playerA, s);
            settleZeni();
        } catch (Throwable t) {
            // Log the failure; the session is still closed below.
            LoggingHandler.sulog.error(
                    "[trade] Error settling a completed trade between {} and {}",
                    playerA.m_36316_().getName(), playerB.m_36316_().getName(), t);
        } finally {
            // Runs in finally, so both session entries are removed and clients are told to close
            // even if settlement throws.
            close();
        }
        ChatOutputHandler.chatConfirmation(playerA, "Trade completed.");
        ChatOutputHandler.chatConfirmation(playerB, "Trade completed.");
    }

    /** Pay the staked Zeni across: A's stake -> B, B's stake -> A. */
    private void settleZeni() {
        // Returns A's stake, then B's, and removes both from escrow.
        long[] amounts = TradeZeniEscrow.clearPair(playerA.m_20148_(), playerB.m_20148_());
        long stakedByA = amounts[0], stakedByB = amounts[1];
        if (stakedByA > 0) EconomyManager.add(playerB.m_20148_(), stakedByA);
        if (stakedByB > 0) EconomyManager.add(playerA.m_20148_(), stakedByB);
    }

    /**
     * Every item and escrowed Zeni goes back to its owner. This is a no-op once the trade has
     * completed or been cancelled.
     */
    public void cancel() {
        if (finished) return;
        finished = true;
        TradeEscrow e = escrow();
        for (ItemStack s : e.takeAll(playerA.m_20148_())) TradeEscrow.giveOrDrop(playerA, s);
        for (ItemStack s : e.takeAll(playerB.m_20148_())) TradeEscrow.giveOrDrop(playerB, s);
        refundZeni(playerA);
        refundZeni(playerB);
        close();
        ChatOutputHandler.chatError(playerA, "Trade cancelled.");
        ChatOutputHandler.chatError(playerB, "Trade cancelled.");
    }

    private void close() {
        // End the session and tell both clients to close the trade view.
        TradeManager.endSession(this);
        sendClose(playerA); sendClose(playerB);
    }

    /** Send each player the current escrowed offers + confirm state. */
    public void sendViews() {
        // Nothing is sent after the session ends. sendClose sends the inactive packet instead.
        if (finished) return;
        TradeEscrow e = escrow();
        List<ItemStack> offerA = e.offer(playerA.m_20148_());
        List<ItemStack> offerB = e.offer(playerB.m_20148_());
        sendView(playerA, playerB, offerA, offerB, confirmA, confirmB, stakeA, stakeB);
        // Mirrors the previous call with the roles swapped, so each client sees its own offer as
        // self.
        sendView(playerB, playerA, offerB, offerA, confirmB, confirmA, stakeB, stakeA);
    }

    private void sendView(ServerPlayer to, ServerPlayer other, List<ItemStack> selfOffer,
                          List<ItemStack> otherOffer, boolean selfConfirmed, boolean otherConfirmed,
                          long selfZeni, long otherZeni) {
        PacketOpenTrade pkt = new PacketOpenTrade();
        pkt.active = true;
        pkt.selfName = to.m_36316_().getName();
        pkt.otherName = other.m_36316_().getName();
        pkt.selfConfirmed = selfConfirmed;
        pkt.otherConfirmed = otherConfirmed;
        pkt.selfZeni = selfZeni;
        pkt.otherZeni = otherZeni;
        pkt.selfOffer = selfOffer;
        pkt.otherOffer = otherOffer;
        NetworkUtils.sendTo(pkt, to);
    }

    private void sendClose(ServerPlayer to) {
        PacketOpenTrade pkt = new PacketOpenTrade();
        pkt.active = false;
        NetworkUtils.sendTo(pkt, to);
    }
}
