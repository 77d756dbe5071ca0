/*
 * Runs local trades through two static maps: pending requests keyed by the target player, and live
 * sessions keyed by each participant's UUID. The request method stores a request, accept or deny
 * consumes it, and accept opens a TradeSession registered under both players. Client actions then
 * reach that session through handle, and the session removes itself through endSession when it
 * completes or is cancelled. When no local request or session exists and ShardSync is active,
 * accept, deny and handle defer to ShardTrade. Logout and server stop cancel live sessions, and
 * login returns items and Zeni left in escrow.
 */
package net.bravotec.shuruisutilities.trade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.bravotec.shuruisutilities.KeyGate;
import net.bravotec.shuruisutilities.economy.EconomyManager;
import net.bravotec.shuruisutilities.shard.ShardSync;
import net.bravotec.shuruisutilities.shard.ShardTrade;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

/**
 * Player-to-player trading: a request (accept/deny) opens a session in which both players
 * stage items and Zeni; once both confirm, the offers are swapped.
 */
public final class TradeManager {

    /**
     * Only accept enforces this timeout: a request made at time 0 and accepted 61000 ms later
     * gives 61000 > 60000, so it is treated as missing.
     */
    private static final long REQUEST_TIMEOUT_MS = 60_000L;

    private static class Request {
        final UUID requester;
        final long time = System.currentTimeMillis();
        Request(UUID r) { this.requester = r; }
    }

    /**
     * Holds one request per target; a newer request to the same target overwrites the older one.
     */
    private static final Map<UUID /*target*/, Request> pending = new HashMap<>();
    /**
     * Both participants map to the same TradeSession, so endSession must remove both keys.
     */
    private static final Map<UUID /*player*/, TradeSession> sessions = new HashMap<>();

    private TradeManager() {}

    public static void request(ServerPlayer from, ServerPlayer to) {
        if (!KeyGate.unlocked()) {
            ChatOutputHandler.chatError(from, "Trading is not available on this server.");
            return;
        }
        if (from == to) { ChatOutputHandler.chatError(from, "You cannot trade with yourself."); return; }
        // Neither side may already be in a session; an existing pending request does not block a
        // new one.
        if (sessions.containsKey(from.m_20148_()) || sessions.containsKey(to.m_20148_())) {
            ChatOutputHandler.chatError(from, "One of you is already in a trade."); return;
        }
        pending.put(to.m_20148_(), new Request(from.m_20148_()));
        ChatOutputHandler.chatConfirmation(from, "Trade request sent to " + to.m_7755_().getString() + ".");
        ChatOutputHandler.chatConfirmation(to, from.m_7755_().getString() + " wants to trade. /trade accept or /trade deny");
    }

    public static void accept(ServerPlayer target) {
        // The request is removed before the timeout check, so an expired request is discarded
        // either way.
        Request r = pending.remove(target.m_20148_());
        if (r == null || System.currentTimeMillis() - r.time > REQUEST_TIMEOUT_MS) {
            // No local request (or it timed out): fall back to a cross-shard trade request.
            if (ShardSync.active()) {
                ShardTrade.accept(target);
                return;
            }
            ChatOutputHandler.chatError(target, "You have no pending trade request."); return;
        }
        // The requester is looked up by UUID on this server, and the result is null if they have
        // gone offline.
        ServerPlayer from = target.f_8924_.m_6846_().m_11259_(r.requester);
        if (from == null) { ChatOutputHandler.chatError(target, "The player who requested the trade is no longer online."); return; }
        // Rechecked because either player may have entered another trade since the request was
        // sent.
        if (sessions.containsKey(from.m_20148_()) || sessions.containsKey(target.m_20148_())) {
            ChatOutputHandler.chatError(target, "One of you is already in a trade."); return;
        }
        openTrade(from, target);
    }

    public static void deny(ServerPlayer target) {
        // Unlike accept, this makes no timeout check, so an old request is still denied and its
        // sender is told.
        Request r = pending.remove(target.m_20148_());
        if (r == null) {
            if (ShardSync.active()) {
                ShardTrade.deny(target);
                return;
            }
            ChatOutputHandler.chatError(target, "You have no pending trade request."); return;
        }
        ServerPlayer from = target.f_8924_.m_6846_().m_11259_(r.requester);
        if (from != null) ChatOutputHandler.chatError(from, target.m_7755_().getString() + " denied your trade request.");
        ChatOutputHandler.chatConfirmation(target, "Trade request denied.");
    }

    /** True if the player is already tied up in a trade (request pending or session active). */
    public static boolean inLocalTrade(UUID id) {
        // Pending is keyed by target, so a player who has only sent a request is not counted here.
        return sessions.containsKey(id) || pending.containsKey(id);
    }

    private static void openTrade(ServerPlayer a, ServerPlayer b) {
        TradeSession s = new TradeSession(a, b);
        // Both entries are stored before sendViews so the session is reachable from either
        // player's actions.
        sessions.put(a.m_20148_(), s);
        sessions.put(b.m_20148_(), s);
        s.sendViews();
    }

    /** Handle trade actions sent by the client. */
    public static void handle(ServerPlayer player, String action, List<String> args) {
        if (!KeyGate.unlocked()) return;
        TradeSession s = sessions.get(player.m_20148_());
        if (s == null) {
            if (ShardSync.active()) {
                ShardTrade.handleAction(player, action, args);
            }
            return;
        }
        switch (action) {
            // Unparseable numbers arrive as -1: add then rejects the slot as out of range, and
            // setZeni clamps a -1 stake to 0.
            case "add" -> { if (!args.isEmpty()) s.add(player, parseInt(args.get(0))); }
            case "remove" -> { if (!args.isEmpty()) s.remove(player, parseInt(args.get(0))); }
            case "setzeni" -> { if (!args.isEmpty()) s.setZeni(player, parseLong(args.get(0))); }
            case "confirm" -> s.toggleConfirm(player);
            case "cancel" -> s.cancel();
            default -> {}
        }
    }

    static void endSession(TradeSession s) {
        sessions.remove(s.playerA.m_20148_());
        sessions.remove(s.playerB.m_20148_());
    }

    public static void onLogout(ServerPlayer player) {
        // Drop any pending request and cancel a live local trade, returning staged items and Zeni.
        pending.remove(player.m_20148_());
        TradeSession s = sessions.get(player.m_20148_());
        if (s != null) s.cancel();
        ShardTrade.onLogout(player);
    }

    /** Server stopping: return every staged trade item + zeni so nothing vanishes. */
    public static void onServerStopping(MinecraftServer server) {
        // Iterates over a copy because cancel calls endSession, which removes entries from
        // sessions; each session appears twice, and its finished flag makes the second cancel
        // return at once.
        for (TradeSession s : new ArrayList<>(sessions.values())) s.cancel();
        pending.clear();
        sessions.clear();
    }

    /** Login: let the shard trade handler run first, then return any items or Zeni still
     *  held in escrow from an interrupted trade. */
    public static void onLogin(ServerPlayer player) {
        ShardTrade.onLogin(player);
        // A live session still owns its escrowed items and stake, so nothing is refunded while it
        // runs.
        if (sessions.containsKey(player.m_20148_())) return; // reconnected onto a live local trade
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        TradeEscrow escrow = TradeEscrow.get(server);
        if (escrow.hasAny(player.m_20148_())) {
            List<ItemStack> leftover = escrow.takeAll(player.m_20148_());
            for (ItemStack st : leftover) TradeEscrow.giveOrDrop(player, st);
            if (!leftover.isEmpty()) ChatOutputHandler.chatWarning(player, "Returned items from a trade that was interrupted.");
        }
        // Clear any stale zeni stake and refund it.
        long owedZeni = TradeZeniEscrow.clear(player.m_20148_());
        if (owedZeni > 0) {
            EconomyManager.add(player.m_20148_(), owedZeni);
            ChatOutputHandler.chatWarning(player, "Returned " + EconomyManager.format(owedZeni)
                    + " you had staked in a trade that was interrupted.");
        }
    }

    /**
     * Both parsers trim whitespace and return -1 on bad input, so " 5 " gives 5 and "abc" gives
     * -1.
     */
    private static int parseInt(String s) { try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return -1; } }
    private static long parseLong(String s) { try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return -1; } }
}
