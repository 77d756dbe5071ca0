package net.bravotec.shuruisutilities.shard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.KeyGate;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.compat.sophisticatedbackpacks.SophisticatedBackpacksCompat;
import net.bravotec.shuruisutilities.economy.EconomyManager;
import net.bravotec.shuruisutilities.ragnarok.LegacyIds;
import net.bravotec.shuruisutilities.trade.TradeEscrow;
import net.bravotec.shuruisutilities.trade.TradeManager;
import net.bravotec.shuruisutilities.trade.network.PacketOpenTrade;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class ShardTrade {

    /**
     * Static holder, never instantiated.
     */
    private ShardTrade() {
    }

    /**
     * Requests older than 60 s are refused by accept and marked TIMEDOUT by the poll.
     */
    private static final long REQUEST_TTL_MILLIS = 60_000L;
    private static final int MAX_OFFER = 16;
    private static final int POLL_TICKS = 8;
    /**
     * Settled rows with empty queues stay for 5 s before the sweep deletes them.
     */
    private static final long SETTLED_GRACE_MILLIS = 5_000L;

    /** Player -> id of the trade whose live view this server is currently showing them. */
    private static final Map<UUID, Long> ACTIVE = new ConcurrentHashMap<>();
    /** Last updated_at pushed to a player on this server. A re-push fires only when their row has moved. */
    private static final Map<UUID, Long> LAST_PUSH = new ConcurrentHashMap<>();
    /** "tradeId:side" keys whose return queue this server is actively delivering (de-dupes queued drains). */
    private static final Set<String> DRAINING = ConcurrentHashMap.newKeySet();
    /** Return entries handed to a player on this server whose seal has not committed yet, with the count handed. */
    private static final Map<String, Integer> UNSEALED = new ConcurrentHashMap<>();
    /** Players with an add/remove/stake/confirm write in flight on this server; one at a time each. */
    private static final Set<UUID> BUSY = ConcurrentHashMap.newKeySet();

    private static volatile boolean ready;
    private static int tick;

    /**
     * The order here is the column order read() depends on.
     */
    private static final String COLS = "id, a_uuid, b_uuid, a_name, b_name, state, a_offer, b_offer, "
            + "a_return, b_return, a_confirmed, b_confirmed, a_zeni, b_zeni, updated_at";

    /** Glue tag carrying a backpack's captured contents alongside the staged item. */
    private static final String BP_KEY = "su_bp_contents";

    public static boolean active() {
        return ShardSync.active();
    }

    private static String table() {
        return ShardConfig.table("trade");
    }

    // ---- /trade request interception ----

    /**
     * The /trade front door. A {@code /trade <name>} whose target is not on this server is intercepted,
     * cancelled and turned into a cross-server request row. accept/deny and targets online here fall
     * through unchanged.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onCommand(CommandEvent event) {
        // Runs at LOW priority and skips commands another handler already cancelled.
        if (!active() || event.isCanceled()) return;
        try {
            CommandSourceStack source = event.getParseResults().getContext().getSource();
            if (!(source.m_81373_() instanceof ServerPlayer requester)) return;

            String line = event.getParseResults().getReader().getString().trim();
            if (line.startsWith("/")) line = line.substring(1);
            String[] parts = line.split("\\s+");
            // Only the exact two-word form is intercepted. Anything longer, shorter or under
            // another command runs as normal.
            if (parts.length != 2 || !parts[0].equalsIgnoreCase("trade")) return;
            String wanted = parts[1];
            if (wanted.equalsIgnoreCase("accept") || wanted.equalsIgnoreCase("deny")) return;

            MinecraftServer server = requester.m_20194_();
            // A target online on this server is left to the local trade command.
            if (server == null || server.m_6846_().m_11255_(wanted) != null) return;

            // While the activation gate is shut, /trade behaves stock.
            if (!KeyGate.unlocked()) return;
            // Cancelled only after every check passes, so any exit above leaves /trade untouched.
            event.setCanceled(true);

            // The name and id are read on the game thread. Only plain values go to the executor.
            String name = requester.m_36316_().getName();
            UUID requesterId = requester.m_20148_();
            ShardExecutor.submit(() -> createRequest(requesterId, name, wanted));
        } catch (Throwable t) {
            // Never disturb /trade itself; a failure here just leaves the command to run on this server.
            LoggingHandler.sulog.debug("[shard] trade interception failed: {}", t.toString());
        }
    }

    private static void createRequest(UUID requesterId, String requesterName, String wanted) {
        Connection c = null;
        try {
            ensureSchema();
            ShardPresence.Located target = ShardPresence.find(wanted);
            if (target == null) {
                say(requesterId, Component.m_237113_("No player called '" + wanted + "' is online anywhere.")
                        .m_130940_(ChatFormatting.RED));
                return;
            }
            // A self-request ends silently, with no row and no message.
            if (target.id().equals(requesterId)) return;   // trading with yourself is a no-op

            // A trade running locally on this server is not in the shard table, so check it directly.
            if (TradeManager.inLocalTrade(requesterId) || TradeManager.inLocalTrade(target.id())) {
                say(requesterId, Component.m_237113_("One of you is already in a trade.")
                        .m_130940_(ChatFormatting.RED));
                return;
            }

            c = ShardDatabase.borrow();
            // Either side already in a pending or open cross-server trade refuses the new one.
            if (busyAnywhere(c, requesterId) || busyAnywhere(c, target.id())) {
                say(requesterId, Component.m_237113_("One of you is already in a trade.")
                        .m_130940_(ChatFormatting.RED));
                return;
            }

            long now = System.currentTimeMillis();
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table()
                    + " (a_uuid, a_name, a_server, b_uuid, b_name, b_server, state, a_confirmed, b_confirmed,"
                    + " created_at, updated_at)"
                    + " VALUES (?, ?, ?, ?, ?, ?, 'PENDING', 0, 0, ?, ?)")) {
                ps.setString(1, requesterId.toString());
                ps.setString(2, requesterName);
                ps.setString(3, ShardConfig.get().serverId);
                ps.setString(4, target.id().toString());
                ps.setString(5, target.name());
                ps.setString(6, target.serverId());
                ps.setLong(7, now);
                ps.setLong(8, now);
                ps.executeUpdate();
            }
            say(requesterId, Component.m_237113_("Trade request sent to " + target.name() + " on " + target.serverId() + ".")
                    .m_130940_(ChatFormatting.GRAY));
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not send a trade request: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    /** True if {@code id} is in a PENDING/ASKED/OPEN shard trade. */
    private static boolean busyAnywhere(Connection c, UUID id) throws Exception {
        try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM " + table()
                + " WHERE (a_uuid = ? OR b_uuid = ?) AND state IN ('PENDING', 'ASKED', 'OPEN') LIMIT 1")) {
            ps.setString(1, id.toString());
            ps.setString(2, id.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    // ---- /trade accept and /trade deny ----

    /** The B side answers the most recent unanswered request addressed to them. */
    public static void accept(ServerPlayer target) {
        UUID id = target.m_20148_();
        if (TradeManager.inLocalTrade(id)) {
            target.m_213846_(Component.m_237113_("You are already in a trade.").m_130940_(ChatFormatting.RED));
            return;
        }
        ShardExecutor.submit(() -> {
            Connection c = null;
            try {
                ensureSchema();
                c = ShardDatabase.borrow();
                // Requests older than 60 s are ignored here, even before a poll has marked them
                // TIMEDOUT.
                long fresh = System.currentTimeMillis() - REQUEST_TTL_MILLIS;
                long tradeId = -1L;
                try (PreparedStatement ps = c.prepareStatement("SELECT id FROM " + table()
                        + " WHERE b_uuid = ? AND state IN ('PENDING', 'ASKED') AND created_at > ?"
                        + " ORDER BY created_at DESC LIMIT 1")) {
                    ps.setString(1, id.toString());
                    ps.setLong(2, fresh);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) tradeId = rs.getLong(1);
                    }
                }
                if (tradeId < 0) {
                    say(id, Component.m_237113_("You have no pending trade request.")
                            .m_130940_(ChatFormatting.RED));
                    return;
                }
                boolean opened;
                // The state guard settles a race between two accepts, or an accept and a deny:
                // only one moves the row to OPEN.
                try (PreparedStatement ps = c.prepareStatement("UPDATE " + table()
                        + " SET state = 'OPEN', updated_at = ? WHERE id = ? AND state IN ('PENDING', 'ASKED')")) {
                    ps.setLong(1, System.currentTimeMillis());
                    ps.setLong(2, tradeId);
                    opened = ps.executeUpdate() > 0;
                }
                if (!opened) {
                    say(id, Component.m_237113_("That trade request is no longer valid.")
                            .m_130940_(ChatFormatting.RED));
                    return;
                }
                pushView(tradeId, id);
            } catch (Throwable t) {
                LoggingHandler.sulog.warn("[shard] Could not accept a trade: {}", t.toString());
            } finally {
                ShardDatabase.release(c);
            }
        });
    }

    public static void deny(ServerPlayer target) {
        UUID id = target.m_20148_();
        ShardExecutor.submit(() -> {
            Connection c = null;
            try {
                ensureSchema();
                c = ShardDatabase.borrow();
                int rows;
                // Declines every unanswered request addressed to this player, not only the newest
                // one.
                try (PreparedStatement ps = c.prepareStatement("UPDATE " + table()
                        + " SET state = 'DECLINED', updated_at = ?"
                        + " WHERE b_uuid = ? AND state IN ('PENDING', 'ASKED')")) {
                    ps.setLong(1, System.currentTimeMillis());
                    ps.setString(2, id.toString());
                    rows = ps.executeUpdate();
                }
                say(id, rows > 0
                        ? Component.m_237113_("Trade request denied.").m_130940_(ChatFormatting.GRAY)
                        : Component.m_237113_("You have no pending trade request.").m_130940_(ChatFormatting.RED));
            } catch (Throwable t) {
                LoggingHandler.sulog.warn("[shard] Could not deny a trade: {}", t.toString());
            } finally {
                ShardDatabase.release(c);
            }
        });
    }

    // ---- the trade being acted on (add, remove, set zeni, confirm, cancel) ----

    /** Every in-trade action from the client. {@code args} carries the slot, offer index or amount. */
    public static void handleAction(ServerPlayer player, String action, List<String> args) {
        // Unknown actions are ignored.
        if (!active()) return;
        switch (action) {
            case "add" -> doAdd(player, intArg(args, 0));
            case "remove" -> doRemove(player, intArg(args, 0));
            case "setzeni" -> doSetZeni(player, longArg(args, 0));
            case "confirm" -> doConfirm(player);
            case "cancel" -> doCancel(player);
            default -> { }
        }
    }

    /**
     * Moves an inventory stack into the player's offer. The item leaves the inventory at once, is tagged with
     * a stage id and committed to the row in the same transaction as the player's vault. If the commit is
     * refused the item is handed back, queued on the row's return list, or held in this server's escrow.
     */
    private static void doAdd(ServerPlayer player, int invSlot) {
        UUID id = player.m_20148_();
        Long tradeId = ACTIVE.get(id);
        if (tradeId == null) return;
        // BUSY is taken before the slot checks, so every early return below must release it. The
        // async path releases it only once the commit has been handed back, queued or escrowed.
        if (!BUSY.add(id)) return;   // one write at a time per player on this server
        // Covers the -1 sent for a missing or unreadable slot argument.
        if (invSlot < 0 || invSlot >= player.m_150109_().f_35974_.size()) {
            BUSY.remove(id);
            return;
        }
        ItemStack held = player.m_150109_().f_35974_.get(invSlot);
        if (held.m_41619_()) {
            BUSY.remove(id);
            return;
        }

        // The stack leaves the inventory before any database work starts, so a second click on the
        // same slot finds it empty instead of staging it twice.
        ItemStack staged = held.m_41777_();
        player.m_150109_().f_35974_.set(invSlot, ItemStack.f_41583_);
        player.f_36095_.m_38946_();

        // Backpack contents live outside the item stack, so capture them and glue them to the staged tag.
        // A per-stage id lets a failed commit be checked against the row by presence instead of guessed
        // from the thrown exception.
        CompoundTag stagedTag = staged.m_41739_(new CompoundTag());
        // Backpack contents are glued only when something was captured, so a plain item carries no
        // BP_KEY.
        CompoundTag bpContents = SophisticatedBackpacksCompat.captureForTransfer(stagedTag);
        if (!bpContents.m_128456_()) stagedTag.m_128365_(BP_KEY, bpContents);
        stagedTag.m_128359_(STAGE_KEY, UUID.randomUUID().toString());

        // Capture this player's save so it is written in the same transaction as the offer.
        CompoundTag blob;
        try {
            // This capture runs after the slot was emptied, so the saved vault no longer holds the
            // item. It is committed in the same transaction as the offer, so the item ends up in
            // exactly one of the two.
            blob = ShardPayload.captureInPlace(player);
        } catch (Throwable t) {
            // Could not capture the save; give the item back and stop.
            TradeEscrow.giveOrDrop(player, staged);
            // Both item and contents go back on this failure path, because nothing reached the
            // database.
            SophisticatedBackpacksCompat.restoreToStore(bpContents);
            BUSY.remove(id);
            return;
        }

        String name = player.m_36316_().getName();
        long tid = tradeId;
        ShardExecutor.submit(() -> {
            boolean ok = commitAdd(id, name, tid, stagedTag, blob);
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                server.execute(() -> {
                    if (ok) {
                        BUSY.remove(id);
                    } else {
                        ServerPlayer p = server.m_6846_().m_11259_(id);
                        if (p != null) {
                            // Rejected and the player is still here: hand the item and its backpack
                            // contents straight back.
                            TradeEscrow.giveOrDrop(p, staged);
                            SophisticatedBackpacksCompat.restoreToStore(bpContents);
                            BUSY.remove(id);
                        } else {
                            // Left before the item could be handed back: queue it on the row's return list
                            // for their next login. This is a DB touch, so it runs off the game thread, and
                            // the BUSY clear rides it.
                            ShardExecutor.submit(() -> {
                                // Runs off the game thread because it is a database write. BUSY
                                // stays held until the item has a definite home.
                                boolean queued = queueStagedReturn(tid, id, stagedTag);
                                if (!queued) {
                                    // The row is gone too, so nothing will ever deliver this. Hold it in
                                    // escrow on this server so it is recoverable rather than lost.
                                    MinecraftServer s2 = ServerLifecycleHooks.getCurrentServer();
                                    // The escrow add runs on the game thread. The warning names
                                    // the player's id so the item can be traced.
                                    if (s2 != null) s2.execute(() -> {
                                        SophisticatedBackpacksCompat.restoreToStore(bpContents);
                                        TradeEscrow.get(s2).add(id, staged);
                                        LoggingHandler.sulog.warn("[shard] A staged trade item for {} could not"
                                                + " enter its offer or a return queue (the row was already gone);"
                                                + " held it in this server's trade escrow for their next login"
                                                + " here.", id);
                                    });
                                }
                                BUSY.remove(id);
                            });
                        }
                    }
                });
            }
            // This runs on the executor as soon as the game-thread callback is scheduled, without
            // waiting for the hand-back. On a rejected add it finds the row unchanged or no longer
            // open.
            pushView(tid, id);
        });
    }

    /**
     * @return true if the item reached the offer, or if that could not be verified after a failed commit.
     *         On false the caller still holds the original.
     */
    private static boolean commitAdd(UUID id, String name, long tradeId, CompoundTag stagedTag, CompoundTag blob) {
        Connection c = null;
        try {
            long start = EconomyManager.startingBalance();
            // Stake refunds below need the economy tables.
            ShardEconomy.ensureReady();
            c = ShardDatabase.borrow();
            c.setAutoCommit(false);
            try {
                Row row = lockRow(c, tradeId);
                // Every check after the row lock holds the lock until commit or rollback. A
                // partner's concurrent write to the same row waits here instead of interleaving.
                if (row == null || !"OPEN".equals(row.state)) { c.rollback(); return false; }
                boolean sideA = id.equals(row.aUuid);
                if (!sideA && !id.equals(row.bUuid)) { c.rollback(); return false; }

                List<CompoundTag> offer = decodeRaw(sideA ? row.aOffer : row.bOffer);
                // Offers are capped at MAX_OFFER entries. With 16 already staged, a 17th add is
                // refused and the item goes back through doAdd's failure path.
                if (offer.size() >= MAX_OFFER) { c.rollback(); return false; }
                offer.add(stagedTag);

                // The item and the player's vault must move together, so the vault write rides this
                // connection. Refused if this server no longer owns them.
                if (!writeVault(c, id, name, blob)) { c.rollback(); return false; }

                // Adding an item changes the trade, so both confirmations are cleared and any confirmed
                // stakes are refunded, inside the same transaction.
                List<UUID> touched = refundConfirmedStakes(c, row, start);

                int rows;
                try (PreparedStatement ps = c.prepareStatement("UPDATE " + table() + " SET "
                        + (sideA ? "a_offer" : "b_offer") + " = ?, a_confirmed = 0, b_confirmed = 0, updated_at = ? WHERE id = ? AND state = 'OPEN'")) {
                    setBlob(ps, 1, encodeRaw(offer));
                    ps.setLong(2, System.currentTimeMillis());
                    ps.setLong(3, tradeId);
                    rows = ps.executeUpdate();
                }
                // The guarded UPDATE must hit exactly the locked row still in OPEN. Anything else
                // rolls back rather than committing a vault write without its offer.
                if (rows != 1) { c.rollback(); return false; }
                c.commit();
                // Cache sync runs only after commit, so a rolled-back refund never reaches a
                // cached balance.
                for (UUID u : touched) ShardEconomy.syncCacheIfPresent(u, start);
                return true;
            } catch (Exception e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(true);
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Trade add failed: {}", t.toString());
            // A commit that threw may still have applied on the database side, so check the row for the
            // staged item before reporting failure. If presence cannot be checked, treat it as landed rather
            // than risk duplicating the item.
            String stageId = stagedTag.m_128461_(STAGE_KEY);
            Boolean present = stagePresent(tradeId, stageId);
            // A thrown commit is settled by looking for the stage id in all four queues. Found
            // means the item landed. Unknown is also treated as landed, so the caller never hands
            // back a second copy.
            if (Boolean.TRUE.equals(present)) return true;
            if (present == null) {
                LoggingHandler.sulog.error("[shard] Could not verify whether {}'s staged trade item landed after"
                        + " a failed commit; treating it as sealed rather than risk duplicating it. If it is in"
                        + " fact missing an admin must reconcile. stage={} item={}", id, stageId, stagedTag);
                return true;
            }
            return false;   // present == false: the row was rolled back, the original is still held
        } finally {
            ShardDatabase.release(c);
        }
    }

    /** Takes an item out of the player's offer into their return list, then delivers it. */
    private static void doRemove(ServerPlayer player, int index) {
        UUID id = player.m_20148_();
        Long tradeId = ACTIVE.get(id);
        if (tradeId == null) return;
        if (!BUSY.add(id)) return;   // one write at a time per player on this server
        long tid = tradeId;
        ShardExecutor.submit(() -> {
            try {
                moveOfferToReturn(tid, id, index);
                pushView(tid, id);
            } finally {
                BUSY.remove(id);   // writes done (success or rollback); let the next write through
            }
            // Drains after BUSY is released: delivery takes no per-player write slot, and the item
            // just moved into the return list goes out at once.
            drainReturn(tid, id);
        });
    }

    /**
     * Moves one of the player's own offer entries into their return list in a single locked transaction,
     * clearing both confirmations and refunding confirmed stakes.
     */
    private static void moveOfferToReturn(long tradeId, UUID id, int index) {
        Connection c = null;
        try {
            long start = EconomyManager.startingBalance();
            ShardEconomy.ensureReady();
            c = ShardDatabase.borrow();
            c.setAutoCommit(false);
            try {
                Row row = lockRow(c, tradeId);
                if (row == null || !"OPEN".equals(row.state)) { c.rollback(); return; }
                boolean sideA = id.equals(row.aUuid);
                if (!sideA && !id.equals(row.bUuid)) { c.rollback(); return; }

                List<CompoundTag> offer = decodeRaw(sideA ? row.aOffer : row.bOffer);
                // An out-of-range index, including -1 from an unreadable argument, rolls back with
                // no change.
                if (index < 0 || index >= offer.size()) { c.rollback(); return; }
                CompoundTag pulled = offer.remove(index);
                List<CompoundTag> ret = decodeRaw(sideA ? row.aReturn : row.bReturn);
                ret.add(pulled);

                // Removing an item changes the trade, so the same refund and confirmation reset as
                // an add applies.
                List<UUID> touched = refundConfirmedStakes(c, row, start);

                try (PreparedStatement ps = c.prepareStatement("UPDATE " + table() + " SET "
                        + (sideA ? "a_offer" : "b_offer") + " = ?, "
                        + (sideA ? "a_return" : "b_return") + " = ?, a_confirmed = 0, b_confirmed = 0, updated_at = ? WHERE id = ? AND state = 'OPEN'")) {
                    setBlob(ps, 1, encodeRaw(offer));
                    setBlob(ps, 2, encodeRaw(ret));
                    ps.setLong(3, System.currentTimeMillis());
                    ps.setLong(4, tradeId);
                    ps.executeUpdate();
                }
                c.commit();
                for (UUID u : touched) ShardEconomy.syncCacheIfPresent(u, start);
            } catch (Exception e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(true);
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Trade remove failed: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Appends an already-glued stage onto the player's OWN return list. This is the recovery for an item that
     * was staged but never reached the offer because its commit was rejected and the player has since logged
     * out. Without this it would exist only in memory; here it rides the row until drainReturn delivers it on
     * their next login.
     */
    private static boolean queueStagedReturn(long tradeId, UUID id, CompoundTag stagedTag) {
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            c.setAutoCommit(false);
            try {
                Row row = lockRow(c, tradeId);
                // Unlike the other writers, this runs on a row in any state. The item only needs a
                // queue that drainReturn will deliver from.
                if (row == null) { c.rollback(); return false; }
                boolean sideA = id.equals(row.aUuid);
                if (!sideA && !id.equals(row.bUuid)) { c.rollback(); return false; }

                List<CompoundTag> ret = decodeRaw(sideA ? row.aReturn : row.bReturn);
                ret.add(stagedTag);
                try (PreparedStatement ps = c.prepareStatement("UPDATE " + table() + " SET "
                        + (sideA ? "a_return" : "b_return") + " = ?, updated_at = ? WHERE id = ?")) {
                    setBlob(ps, 1, encodeRaw(ret));
                    ps.setLong(2, System.currentTimeMillis());
                    ps.setLong(3, tradeId);
                    ps.executeUpdate();
                }
                c.commit();
                return true;
            } catch (Exception e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(true);
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not queue a failed trade stage for return: {}", t.toString());
            // A false makes doAdd escrow the item, so a stage that did reach the row would exist twice. Verify
            // by presence, and when the read itself fails treat it as queued rather than duplicate it.
            String stageId = stagedTag.m_128461_(STAGE_KEY);
            Boolean present = stagePresent(tradeId, stageId);
            if (Boolean.TRUE.equals(present)) return true;
            if (present == null) {
                LoggingHandler.sulog.error("[shard] Could not verify whether {}'s failed trade stage reached its"
                        + " return queue after a failed commit; treating it as queued rather than risk"
                        + " duplicating it via escrow. If it is in fact missing an admin must reconcile."
                        + " stage={} item={}", id, stageId, stagedTag);
                return true;
            }
            return false;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Sets the player's own zeni stake on this trade. Clears both confirmations and refunds any stake already
     * taken, because the trade has changed. The stake is only taken again when a later confirm pays it.
     */
    private static void doSetZeni(ServerPlayer player, long amount) {
        UUID id = player.m_20148_();
        Long tradeId = ACTIVE.get(id);
        if (tradeId == null) return;
        if (!BUSY.add(id)) return;
        // A missing or unreadable amount arrives as -1 and is clamped here. "setzeni abc"
        // therefore sets the stake to 0.
        long amt = Math.max(0L, amount);
        long tid = tradeId;
        ShardExecutor.submit(() -> {
            try {
                commitSetZeni(tid, id, amt);
            } finally {
                BUSY.remove(id);
            }
            pushView(tid, id);
        });
    }

    private static void commitSetZeni(long tradeId, UUID id, long amount) {
        Connection c = null;
        try {
            ShardEconomy.ensureReady();
            long start = EconomyManager.startingBalance();
            c = ShardDatabase.borrow();
            c.setAutoCommit(false);
            List<UUID> touched = new ArrayList<>();
            try {
                Row row = lockRow(c, tradeId);
                if (row == null || !"OPEN".equals(row.state)) { c.rollback(); return; }
                boolean sideA = id.equals(row.aUuid);
                if (!sideA && !id.equals(row.bUuid)) { c.rollback(); return; }
                // A confirmed side cannot change its stake; it must unconfirm first.
                if (sideA ? row.aConfirmed : row.bConfirmed) { c.rollback(); return; }

                // Any change to the trade clears both confirmations, so any stake that was taken goes back
                // to its owner first.
                touched = refundConfirmedStakes(c, row, start);

                // Guarded on OPEN so the write cannot land on a row that has left the open state.
                try (PreparedStatement ps = c.prepareStatement("UPDATE " + table() + " SET "
                        + (sideA ? "a_zeni" : "b_zeni") + " = ?, a_confirmed = 0, b_confirmed = 0, updated_at = ? WHERE id = ? AND state = 'OPEN'")) {
                    ps.setLong(1, amount);
                    ps.setLong(2, System.currentTimeMillis());
                    ps.setLong(3, tradeId);
                    if (ps.executeUpdate() != 1) { c.rollback(); return; }
                }
                c.commit();
            } catch (Exception e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(true);
            }
            for (UUID u : touched) ShardEconomy.syncCacheIfPresent(u, start);
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Trade set-zeni failed: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Returns every confirmed zeni stake to its owner, because the trade is about to change. Called inside an
     * already-open locked transaction.
     *
     * @return the players whose cache must be synced after commit
     */
    private static List<UUID> refundConfirmedStakes(Connection c, Row row, long start) throws Exception {
        List<UUID> touched = new ArrayList<>();
        // Only a confirmed side has paid, so only a confirmed side is refunded. A stake of 0
        // touches neither the balance nor the cache.
        if (row.aConfirmed && row.aZeni > 0) {
            ShardEconomy.creditOn(c, row.aUuid, row.aZeni, start);
            touched.add(row.aUuid);
        }
        if (row.bConfirmed && row.bZeni > 0) {
            ShardEconomy.creditOn(c, row.bUuid, row.bZeni, start);
            touched.add(row.bUuid);
        }
        return touched;
    }

    /** Toggles the player's confirmation; when that completes the trade, delivers what they received. */
    private static void doConfirm(ServerPlayer player) {
        UUID id = player.m_20148_();
        Long tradeId = ACTIVE.get(id);
        if (tradeId == null) return;
        if (!BUSY.add(id)) return;
        long tid = tradeId;
        ShardExecutor.submit(() -> {
            boolean completed;
            try {
                completed = commitConfirm(tid, id);
            } finally {
                BUSY.remove(id);
            }
            pushView(tid, id);
            if (completed) drainReturn(tid, id);
        });
    }

    /**
     * Toggles this side's confirmation under SELECT ... FOR UPDATE. Confirming takes the stake from the
     * player's balance, unconfirming gives it back. When both sides are confirmed the stakes go to the other
     * side and each offer moves into the other player's return list in the same transaction.
     *
     * @return true once the trade has completed, so its return list can be delivered
     */
    private static boolean commitConfirm(long tradeId, UUID id) {
        Connection c = null;
        try {
            long start = EconomyManager.startingBalance();
            ShardEconomy.ensureReady();
            c = ShardDatabase.borrow();
            c.setAutoCommit(false);
            try {
                Row row = lockRow(c, tradeId);
                if (row == null || !"OPEN".equals(row.state)) { c.rollback(); return false; }
                boolean sideA = id.equals(row.aUuid);
                if (!sideA && !id.equals(row.bUuid)) { c.rollback(); return false; }

                // The confirmation is a toggle: a second confirm from the same side withdraws it.
                boolean nowConfirmed = sideA ? !row.aConfirmed : !row.bConfirmed;
                boolean otherConfirmed = sideA ? row.bConfirmed : row.aConfirmed;
                long myStake = sideA ? row.aZeni : row.bZeni;
                List<UUID> touched = new ArrayList<>();
                long now = System.currentTimeMillis();

                if (nowConfirmed) {
                    // Confirming takes the stake from the player's balance.
                    if (!ShardEconomy.spendOn(c, id, myStake, start)) {
                        c.rollback();
                        say(id, Component.m_237113_("You do not have "
                                + EconomyManager.format(myStake) + " to stake.")
                                .m_130940_(ChatFormatting.RED));
                        return false;
                    }
                    if (myStake > 0) touched.add(id);
                } else if (myStake > 0) {
                    // Unconfirming hands the stake back.
                    ShardEconomy.creditOn(c, id, myStake, start);
                    touched.add(id);
                }

                // Completion happens only on the confirm that makes both sides confirmed. The
                // other side paid its stake when it confirmed, and this side paid just above.
                if (nowConfirmed && otherConfirmed) {
                    // Both confirmed: each side's stake goes to the other, and the offers swap into the
                    // return lists.
                    if (row.aZeni > 0) { ShardEconomy.creditOn(c, row.bUuid, row.aZeni, start); touched.add(row.bUuid); }
                    if (row.bZeni > 0) { ShardEconomy.creditOn(c, row.aUuid, row.bZeni, start); touched.add(row.aUuid); }
                    try (PreparedStatement ps = c.prepareStatement("UPDATE " + table()
                            + " SET state = 'COMPLETING', a_return = ?, b_return = ?,"
                            + " a_offer = NULL, b_offer = NULL,"
                            + " a_confirmed = 1, b_confirmed = 1, updated_at = ?"
                            + " WHERE id = ? AND state = 'OPEN'")) {
                        // Offers cross over: A's return list receives B's offer and B's receives
                        // A's. Existing return entries come first, and the offer columns are
                        // cleared so nothing is counted twice.
                        setBlob(ps, 1, mergeBlobs(row.aReturn, row.bOffer));
                        setBlob(ps, 2, mergeBlobs(row.bReturn, row.aOffer));
                        ps.setLong(3, now);
                        ps.setLong(4, tradeId);
                        // The state guard means only one of two racing completions can move the
                        // row out of OPEN. The loser rolls back, including its stake charge.
                        if (ps.executeUpdate() != 1) { c.rollback(); return false; }
                    }
                    c.commit();
                    for (UUID u : touched) ShardEconomy.syncCacheIfPresent(u, start);
                    return true;
                }

                try (PreparedStatement ps = c.prepareStatement("UPDATE " + table()
                        + " SET " + (sideA ? "a_confirmed" : "b_confirmed") + " = ?, updated_at = ?"
                        + " WHERE id = ? AND state = 'OPEN'")) {
                    ps.setInt(1, nowConfirmed ? 1 : 0);
                    ps.setLong(2, now);
                    ps.setLong(3, tradeId);
                    if (ps.executeUpdate() != 1) { c.rollback(); return false; }
                }
                c.commit();
                for (UUID u : touched) ShardEconomy.syncCacheIfPresent(u, start);
                return false;
            } catch (Exception e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(true);
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Trade confirm failed: {}", t.toString());
            return false;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /** Cancels the player's open trade and delivers whatever comes back to them. */
    private static void doCancel(ServerPlayer player) {
        UUID id = player.m_20148_();
        Long tradeId = ACTIVE.get(id);
        if (tradeId == null) return;
        long tid = tradeId;
        ShardExecutor.submit(() -> {
            cancelRow(tid);
            drainReturn(tid, id);
        });
    }

    /** Cancels one OPEN row and moves each side's offer back onto that side's own return list. */
    private static void cancelRow(long tradeId) {
        Connection c = null;
        try {
            long start = EconomyManager.startingBalance();
            ShardEconomy.ensureReady();
            c = ShardDatabase.borrow();
            c.setAutoCommit(false);
            try {
                Row row = lockRow(c, tradeId);
                // Only OPEN rows can be cancelled. A row already COMPLETING or CANCELLED keeps its
                // return lists for draining.
                if (row == null || !"OPEN".equals(row.state)) { c.rollback(); return; }
                // Confirmed stakes go back: on a cancel nothing changes hands.
                List<UUID> touched = refundConfirmedStakes(c, row, start);
                try (PreparedStatement ps = c.prepareStatement("UPDATE " + table()
                        + " SET state = 'CANCELLED', a_return = ?, b_return = ?, a_offer = NULL, b_offer = NULL,"
                        + " updated_at = ? WHERE id = ? AND state = 'OPEN'")) {
                    // On cancel, each offer goes back onto its own side's return list, ahead of
                    // nothing lost: existing return entries stay in front.
                    setBlob(ps, 1, mergeBlobs(row.aReturn, row.aOffer));
                    setBlob(ps, 2, mergeBlobs(row.bReturn, row.bOffer));
                    ps.setLong(3, System.currentTimeMillis());
                    ps.setLong(4, tradeId);
                    if (ps.executeUpdate() != 1) { c.rollback(); return; }
                }
                c.commit();
                for (UUID u : touched) ShardEconomy.syncCacheIfPresent(u, start);
            } catch (Exception e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(true);
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Trade cancel failed: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    // ---- delivery ----

    /**
     * Drains the player's return list: the queued items are given to the player on the game thread, then
     * their save is captured and sealDrain writes it and erases the delivered entries in one transaction.
     * If the capture or the seal fails, the queue is left in place.
     */
    private static void drainReturn(long tradeId, UUID id) {
        Connection c = null;
        boolean sideA;
        List<CompoundTag> owed;
        try {
            c = ShardDatabase.borrow();
            Row row = readRow(c, tradeId);
            // A vanished row or a stranger to it means nothing to deliver.
            if (row == null) return;
            if (id.equals(row.aUuid)) sideA = true;
            else if (id.equals(row.bUuid)) sideA = false;
            else return;
            owed = decodeRaw(sideA ? row.aReturn : row.bReturn);
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Trade drain read failed: {}", t.toString());
            return;
        } finally {
            ShardDatabase.release(c);
        }
        if (owed.isEmpty()) return;

        // One drain per trade side at a time on this server. The queue is erased only when
        // sealDrain commits, so a second drain started before then would read the same entries
        // again.
        String key = tradeId + ":" + (sideA ? "a" : "b");
        if (!DRAINING.add(key)) return;
        String pending = unsealedKey(tradeId, id, sideA);
        Integer handed = UNSEALED.get(pending);

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) { DRAINING.remove(key); return; }
        // Only this many entries get erased at seal time. Anything appended to the queue after the
        // read above stays for a later drain.
        int delivered = handed != null ? handed : owed.size();
        server.execute(() -> {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            // A player who left between the read and this task keeps their queue, and DRAINING is
            // released so the next login can retry.
            if (p == null) { DRAINING.remove(key); return; }   // try again on their next login here

            // Restore each item's backpack contents, then hand the item over, unless an earlier drain
            // already handed these entries over and only their seal is still owed.
            for (CompoundTag raw : handed != null ? List.<CompoundTag>of() : owed) {
                // Backpack contents go back to the store before the item that references them is
                // handed over.
                if (raw.m_128441_(BP_KEY)) {
                    SophisticatedBackpacksCompat.deliverToStore(raw.m_128469_(BP_KEY));
                }
                ItemStack stack = ItemStack.m_41712_(LegacyIds.normalizeItemTag(stripGlue(raw)));
                if (!stack.m_41619_()) TradeEscrow.giveOrDrop(p, stack);
            }

            UNSEALED.put(pending, delivered);

            // Capture the save with the delivered items in it.
            CompoundTag blob;
            try {
                blob = ShardPayload.captureInPlace(p);
            } catch (Throwable t) {
                // Could not capture the save; leave the queue intact.
                LoggingHandler.sulog.error("[shard] Could not seal a trade delivery for {}; leaving it queued.", id);
                DRAINING.remove(key);
                return;
            }
            String name = p.m_36316_().getName();
            // Erase only what was delivered, and only if the seal is accepted. DRAINING stays held until
            // that lands.
            ShardExecutor.submit(() -> {
                sealDrain(tradeId, id, name, sideA, delivered, blob);
                DRAINING.remove(key);
            });
        });
    }

    /**
     * Vault seal and queue erase as one transaction. writeVault only matches while this server still owns the
     * player, so a lost ownership rolls back rather than erasing a queue whose delivery was never sealed.
     */
    private static void sealDrain(long tradeId, UUID id, String name, boolean sideA, int delivered,
                                  CompoundTag blob) {
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            c.setAutoCommit(false);
            try {
                Row row = lockRow(c, tradeId);
                if (row == null) { c.rollback(); return; }
                // The live queue, minus what was delivered. Items appended between readRow and now sit past
                // the first `delivered` entries and are preserved for the next drain.
                List<CompoundTag> current = decodeRaw(sideA ? row.aReturn : row.bReturn);
                // Worked example: if two entries were delivered and the locked queue now holds
                // three, the remainder is just the third. If the queue holds two or fewer, the
                // remainder is empty, so the column becomes NULL.
                List<CompoundTag> remainder = current.size() > delivered
                        ? new ArrayList<>(current.subList(delivered, current.size())) : new ArrayList<>();

                // The vault write comes before the queue erase in the same transaction. If this
                // server has lost ownership, both roll back and the queue survives for the next
                // login.
                if (!writeVault(c, id, name, blob)) {
                    LoggingHandler.sulog.error("[shard] REFUSED to seal a trade delivery for {}: this server"
                            + " no longer owns them. The items stay queued and are delivered on their next"
                            + " login.", name);
                    c.rollback();
                    return;
                }
                try (PreparedStatement ps = c.prepareStatement("UPDATE " + table() + " SET "
                        + (sideA ? "a_return" : "b_return") + " = ?, updated_at = ? WHERE id = ?")) {
                    setBlob(ps, 1, encodeRaw(remainder));
                    ps.setLong(2, System.currentTimeMillis());
                    ps.setLong(3, tradeId);
                    ps.executeUpdate();
                }
                c.commit();
                UNSEALED.remove(unsealedKey(tradeId, id, sideA));
            } catch (Exception e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(true);
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Trade delivery seal failed: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    private static String unsealedKey(long tradeId, UUID id, boolean sideA) {
        return id + "|" + tradeId + ":" + (sideA ? "a" : "b");
    }

    // ---- the poll ----

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !active()) return;
        // Polls every 8th server tick, about 2.5 times a second at 20 ticks per second. The
        // counter is touched only on the server thread.
        if (++tick < POLL_TICKS) return;
        tick = 0;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        List<UUID> online = new ArrayList<>();
        // The online list is gathered on the game thread and handed to the executor as a plain
        // copy.
        for (ServerPlayer p : server.m_6846_().m_11314_()) online.add(p.m_20148_());
        ShardExecutor.submit(() -> poll(online));
    }

    /**
     * Expires stale requests, sweeps settled rows, then reads every row involving a player online here and
     * handles requests, live views, returns and notices from that single answer.
     */
    private static void poll(List<UUID> online) {
        if (!active()) return;
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            long now = System.currentTimeMillis();
            long fresh = now - REQUEST_TTL_MILLIS;

            // Expiry is evaluated by whichever server polls.
            try (PreparedStatement ps = c.prepareStatement("UPDATE " + table()
                    + " SET state = 'TIMEDOUT', updated_at = ? WHERE state IN ('PENDING', 'ASKED') AND created_at < ?")) {
                ps.setLong(1, now);
                ps.setLong(2, fresh);
                ps.executeUpdate();
            }
            // Remove finished rows once nothing is left on them and they have been quiet for the grace period.
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table()
                    + " WHERE state IN ('COMPLETING', 'CANCELLED')"
                    + " AND a_offer IS NULL AND b_offer IS NULL AND a_return IS NULL AND b_return IS NULL"
                    + " AND updated_at < ?")) {
                ps.setLong(1, now - SETTLED_GRACE_MILLIS);
                ps.executeUpdate();
            }

            // Expiry and the sweep above run even with nobody online here. Only the per-player
            // work needs players.
            if (online.isEmpty()) return;
            List<Row> rows = rowsInvolving(c, online);

            for (Row row : rows) {
                switch (row.state) {
                    case "PENDING" -> maybeAsk(c, row, online);
                    // COMPLETING and CANCELLED rows go through the same path as OPEN ones, so
                    // their returns drain and their views close.
                    case "OPEN", "COMPLETING", "CANCELLED" -> serviceLive(row, online);
                    case "DECLINED", "TIMEDOUT" -> notifyRequester(c, row, online);
                    default -> { }
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Trade poll failed: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    /** Asks the target. The UPDATE is guarded, so the request is delivered once no matter how many polls race. */
    private static void maybeAsk(Connection c, Row row, List<UUID> online) throws Exception {
        // Only the server the target is on asks them. The guarded PENDING to ASKED step makes sure
        // exactly one poll sends the prompt.
        if (!online.contains(row.bUuid)) return;
        int rows;
        try (PreparedStatement ps = c.prepareStatement("UPDATE " + table()
                + " SET state = 'ASKED' WHERE id = ? AND state = 'PENDING'")) {
            ps.setLong(1, row.id);
            rows = ps.executeUpdate();
        }
        if (rows == 0) return;
        say(row.bUuid, Component.m_237113_(row.aName + " wants to trade. /trade accept or /trade deny")
                .m_130940_(ChatFormatting.YELLOW));
    }

    private static void serviceLive(Row row, List<UUID> online) {
        boolean terminal = !"OPEN".equals(row.state);
        if (online.contains(row.aUuid)) serviceSide(row, row.aUuid, true, terminal);
        if (online.contains(row.bUuid)) serviceSide(row, row.bUuid, false, terminal);
    }

    private static void serviceSide(Row row, UUID id, boolean sideA, boolean terminal) {
        byte[] ret = sideA ? row.aReturn : row.bReturn;
        if (ret != null) {
            // Their return list is not empty; delivering it outranks every other branch.
            drainReturn(row.id, id);
            return;
        }
        // Any state other than OPEN closes the live view once. A close packet is sent only if this
        // server was showing one.
        if (terminal) {
            if (ACTIVE.remove(id) != null) sendClose(id);
            LAST_PUSH.remove(id);
            return;
        }
        Long pushed = LAST_PUSH.get(id);
        boolean first = !ACTIVE.containsKey(id);
        // The first sighting of an OPEN row registers the player, so a view can appear on a server
        // the trade was never started from.
        if (first) ACTIVE.put(id, row.id);
        // Re-push only when this trade's row has actually moved. Polls are frequent and a partner action is
        // rare by comparison.
        if (first || pushed == null || pushed != row.updatedAt) {
            sendView(row, id, sideA);
        }
    }

    /** Tells an online requester, once, that their request was denied or timed out, and deletes the row. */
    private static void notifyRequester(Connection c, Row row, List<UUID> online) throws Exception {
        if (!online.contains(row.aUuid)) return;
        int rows;
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table() + " WHERE id = ?")) {
            ps.setLong(1, row.id);
            rows = ps.executeUpdate();
        }
        // The delete doubles as a claim: only the poll whose delete removed the row sends the
        // notice, so the requester hears it once.
        if (rows == 0) return;
        // The row's state decides which notice goes out. Both are shown in red.
        say(row.aUuid, Component.m_237113_("TIMEDOUT".equals(row.state)
                        ? row.bName + " did not answer your trade request."
                        : row.bName + " denied your trade request.")
                .m_130940_(ChatFormatting.RED));
    }

    // ---- recovery ----

    /**
     * Login recovery. Every OPEN row of this player's is cancelled, so nothing is left half-confirmed across a
     * restart, and then every return list of theirs is drained.
     */
    public static void onLogin(ServerPlayer player) {
        if (!active()) return;
        UUID id = player.m_20148_();
        ShardExecutor.submit(() -> {
            List<Long> mine = new ArrayList<>();
            Connection c = null;
            try {
                ensureSchema();
                c = ShardDatabase.borrow();
                // Cancel every OPEN row, moving its offers back to the return lists.
                try (PreparedStatement ps = c.prepareStatement("SELECT id, state FROM " + table()
                        + " WHERE a_uuid = ? OR b_uuid = ?")) {
                    ps.setString(1, id.toString());
                    ps.setString(2, id.toString());
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            long tid = rs.getLong(1);
                            String state = rs.getString(2);
                            // cancelRow borrows its own connection and runs its own transaction
                            // while this result set is still open.
                            if ("OPEN".equals(state)) cancelRow(tid);
                            // Every row of theirs is remembered, not just OPEN ones, because
                            // COMPLETING and CANCELLED rows may still owe them returns.
                            mine.add(tid);
                        }
                    }
                }
            } catch (Throwable t) {
                LoggingHandler.sulog.warn("[shard] Trade login recovery read failed: {}", t.toString());
            } finally {
                ShardDatabase.release(c);
            }
            // Then drain every return list.
            for (long tid : mine) drainReturn(tid, id);
        });
    }

    /** Logout recovery, the same cancel-and-return; covers a partner who leaves mid-OPEN. */
    public static void onLogout(ServerPlayer player) {
        UUID id = player.m_20148_();
        // Local view state and the write slot are cleared even when sharding is inactive. A write
        // still in flight clears BUSY again on completion.
        ACTIVE.remove(id);
        LAST_PUSH.remove(id);
        BUSY.remove(id);
        UNSEALED.keySet().removeIf(k -> k.startsWith(id + "|"));
        if (!active()) return;
        ShardExecutor.submit(() -> {
            Connection c = null;
            try {
                ensureSchema();
                c = ShardDatabase.borrow();
                List<Long> open = new ArrayList<>();
                try (PreparedStatement ps = c.prepareStatement("SELECT id FROM " + table()
                        + " WHERE (a_uuid = ? OR b_uuid = ?) AND state = 'OPEN'")) {
                    ps.setString(1, id.toString());
                    ps.setString(2, id.toString());
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) open.add(rs.getLong(1));
                    }
                }
                // The read connection is returned before the cancels, since each cancelRow borrows
                // its own. Nulling c keeps the finally from releasing it a second time.
                ShardDatabase.release(c);
                c = null;
                for (long tid : open) cancelRow(tid);
            } catch (Throwable t) {
                LoggingHandler.sulog.warn("[shard] Trade logout recovery failed: {}", t.toString());
            } finally {
                ShardDatabase.release(c);
            }
        });
    }

    // ---- the view ----

    /** Pushes the trade view for {@code id}'s side if the row is still open. */
    private static void pushView(long tradeId, UUID id) {
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            Row row = readRow(c, tradeId);
            if (row == null) return;
            boolean sideA;
            if (id.equals(row.aUuid)) sideA = true;
            else if (id.equals(row.bUuid)) sideA = false;
            else return;
            if (!"OPEN".equals(row.state)) return;
            // Only an OPEN row registers the player's live view here. The poll handles every other
            // state.
            ACTIVE.put(id, tradeId);
            sendView(row, id, sideA);
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Trade view push failed: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    private static void sendView(Row row, UUID id, boolean sideA) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // Stacks are decoded on the calling thread; the packet is sent on the game thread.
        List<ItemStack> selfOffer = toStacks(decodeRaw(sideA ? row.aOffer : row.bOffer));
        List<ItemStack> otherOffer = toStacks(decodeRaw(sideA ? row.bOffer : row.aOffer));
        String selfName = sideA ? row.aName : row.bName;
        String otherName = sideA ? row.bName : row.aName;
        boolean selfConfirmed = sideA ? row.aConfirmed : row.bConfirmed;
        boolean otherConfirmed = sideA ? row.bConfirmed : row.aConfirmed;
        long selfZeni = sideA ? row.aZeni : row.bZeni;
        long otherZeni = sideA ? row.bZeni : row.aZeni;
        long updated = row.updatedAt;
        server.execute(() -> {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p == null) return;
            PacketOpenTrade pkt = new PacketOpenTrade();
            pkt.active = true;
            pkt.selfName = selfName;
            pkt.otherName = otherName;
            pkt.selfConfirmed = selfConfirmed;
            pkt.otherConfirmed = otherConfirmed;
            pkt.selfZeni = selfZeni;
            pkt.otherZeni = otherZeni;
            pkt.selfOffer = selfOffer;
            pkt.otherOffer = otherOffer;
            NetworkUtils.sendTo(pkt, p);
            // LAST_PUSH is recorded only once the packet was actually sent. A player who left gets
            // a full push on the next sighting.
            LAST_PUSH.put(id, updated);
        });
    }

    private static void sendClose(UUID id) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        server.execute(() -> {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p == null) return;
            PacketOpenTrade pkt = new PacketOpenTrade();
            pkt.active = false;
            NetworkUtils.sendTo(pkt, p);
        });
    }

    private static void say(UUID id, Component message) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        server.execute(() -> {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) p.m_213846_(message);
        });
    }

    // ---- rows and blobs ----

    /** A trade row. Offers and returns stay encoded until they are needed. */
    private static final class Row {
        long id;
        UUID aUuid;
        UUID bUuid;
        String aName;
        String bName;
        String state;
        byte[] aOffer;
        byte[] bOffer;
        byte[] aReturn;
        byte[] bReturn;
        boolean aConfirmed;
        boolean bConfirmed;
        long aZeni;
        long bZeni;
        long updatedAt;
    }

    /**
     * Column positions follow COLS exactly; reordering either one breaks every read.
     */
    private static Row read(ResultSet rs) throws Exception {
        Row r = new Row();
        r.id = rs.getLong(1);
        r.aUuid = UUID.fromString(rs.getString(2));
        r.bUuid = UUID.fromString(rs.getString(3));
        r.aName = rs.getString(4);
        r.bName = rs.getString(5);
        r.state = rs.getString(6);
        r.aOffer = rs.getBytes(7);
        r.bOffer = rs.getBytes(8);
        r.aReturn = rs.getBytes(9);
        r.bReturn = rs.getBytes(10);
        r.aConfirmed = rs.getInt(11) != 0;
        r.bConfirmed = rs.getInt(12) != 0;
        r.aZeni = rs.getLong(13);
        r.bZeni = rs.getLong(14);
        r.updatedAt = rs.getLong(15);
        return r;
    }

    private static Row readRow(Connection c, long id) throws Exception {
        try (PreparedStatement ps = c.prepareStatement("SELECT " + COLS + " FROM " + table() + " WHERE id = ?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? read(rs) : null;
            }
        }
    }

    /** Locks the row. Every read that will inform a write goes through here. */
    private static Row lockRow(Connection c, long id) throws Exception {
        // The lock lasts only as long as the caller's transaction. On an auto-commit connection it
        // is released as soon as the statement ends.
        try (PreparedStatement ps = c.prepareStatement("SELECT " + COLS + " FROM " + table() + " WHERE id = ? FOR UPDATE")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? read(rs) : null;
            }
        }
    }

    // ---- verifying adds through a failed commit (see doAdd) ----

    /** The stable id an add stamps on its staged item, so a failed commit can be settled by looking rather than guessing. */
    private static final String STAGE_KEY = "su_stage_id";

    /**
     * Whether the staged item is present in any of this trade's four queues, read fresh from the row. A thrown
     * JDBC exception does not prove that nothing was written, so this is what a failed commit is checked
     * against. Returns TRUE when the item is there, FALSE when it is not or the row is gone, and {@code null}
     * when presence is unknown, so the caller can tell "verified absent" from "could not check".
     */
    private static Boolean stagePresent(long tradeId, String stageId) {
        // With no stage id, presence cannot be checked, so null is returned. The callers treat
        // that as landed or queued.
        if (stageId == null || stageId.isEmpty()) return null;   // no stage id to look for
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            Row row = readRow(c, tradeId);
            // A vanished row counts as verified absent, not unknown.
            if (row == null) return Boolean.FALSE;
            return columnHasStage(row.aOffer, stageId) || columnHasStage(row.bOffer, stageId)
                    || columnHasStage(row.aReturn, stageId) || columnHasStage(row.bReturn, stageId);
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not verify presence of staged trade item {} on row {}:"
                    + " {}", stageId, tradeId, t.toString());
            return null;
        } finally {
            ShardDatabase.release(c);
        }
    }

    private static boolean columnHasStage(byte[] blob, String stageId) {
        for (CompoundTag t : decodeRaw(blob)) {
            if (stageId.equals(t.m_128461_(STAGE_KEY))) return true;
        }
        return false;
    }

    private static List<Row> rowsInvolving(Connection c, List<UUID> ids) throws Exception {
        List<Row> out = new ArrayList<>();
        StringBuilder in = new StringBuilder();
        // Worked example: three online players build "?,?,?". The same list is used for both IN
        // clauses, so six parameters are bound, a_uuid ones first.
        for (int i = 0; i < ids.size(); i++) in.append(i == 0 ? "?" : ",?");
        try (PreparedStatement ps = c.prepareStatement("SELECT " + COLS + " FROM " + table()
                + " WHERE a_uuid IN (" + in + ") OR b_uuid IN (" + in + ")")) {
            int i = 1;
            for (UUID id : ids) ps.setString(i++, id.toString());
            for (UUID id : ids) ps.setString(i++, id.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(read(rs));
            }
        }
        return out;
    }

    /** Writes the player's vault inside the caller's transaction, refusing if this server does not own them. */
    private static boolean writeVault(Connection c, UUID id, String name, CompoundTag data) throws Exception {
        byte[] blob = encodePlayer(data);
        String vault = ShardConfig.table("player_vault");
        String self = ShardConfig.get().serverId;
        long now = System.currentTimeMillis();
        // The owner_server match is the ownership check. owner_since is reset to the write time on
        // every successful seal.
        try (PreparedStatement ps = c.prepareStatement("UPDATE " + vault
                + " SET data = ?, data_version = ?, updated_at = ?, name = ?, last_server = ?, owner_since = ?"
                + " WHERE uuid = ? AND owner_server = ?")) {
            ps.setBytes(1, blob);
            ps.setInt(2, 1);
            ps.setLong(3, now);
            ps.setString(4, name);
            ps.setString(5, self);
            ps.setLong(6, now);
            ps.setString(7, id.toString());
            ps.setString(8, self);
            // True only when exactly one vault row matched; zero means another server owns the
            // player or they have no vault row.
            return ps.executeUpdate() == 1;
        }
    }

    private static byte[] encodePlayer(CompoundTag tag) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NbtIo.m_128947_(tag, out);
        return out.toByteArray();
    }

    /** Encodes a list of item tags to one gzip blob. */
    private static byte[] encodeRaw(List<CompoundTag> tags) {
        ListTag list = new ListTag();
        for (CompoundTag t : tags) {
            // Null and empty tags are dropped, and each kept tag is copied, so later edits to a
            // caller's tag cannot alter the encoded blob.
            if (t != null && !t.m_128456_()) list.add(t.m_6426_());
        }
        // An empty list is stored as NULL, never as an empty blob. The settled-row sweep in poll
        // matches on all four columns being NULL, and serviceSide reads any non-null return column
        // as something still owed, so this rule is what lets a finished row be deleted.
        if (list.isEmpty()) return null;
        CompoundTag root = new CompoundTag();
        root.m_128365_("items", list);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            NbtIo.m_128947_(root, out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException("could not encode trade stacks", e);
        }
    }

    private static List<CompoundTag> decodeRaw(byte[] blob) {
        List<CompoundTag> out = new ArrayList<>();
        if (blob == null || blob.length == 0) return out;
        try {
            CompoundTag root = NbtIo.m_128939_(new ByteArrayInputStream(blob));
            for (Tag t : root.m_128437_("items", 10)) out.add(((CompoundTag) t).m_6426_());
        } catch (Throwable t) {
            // An unreadable blob yields an empty list rather than an exception. Callers see
            // nothing queued.
            LoggingHandler.sulog.error("[shard] Could not read staged trade items: {}", t.toString());
        }
        return out;
    }

    /** Decodes to the display stacks the view wants, off the game thread. */
    private static List<ItemStack> toStacks(List<CompoundTag> tags) {
        List<ItemStack> out = new ArrayList<>();
        for (CompoundTag t : tags) {
            ItemStack stack = ItemStack.m_41712_(LegacyIds.normalizeItemTag(stripGlue(t)));
            if (!stack.m_41619_()) out.add(stack);
        }
        return out;
    }

    /** Drops the glue tags before an item is handed to a player, so they never see them. */
    private static CompoundTag stripGlue(CompoundTag raw) {
        // Works on a copy, so the queued tag keeps its glue for presence checks and later drains.
        CompoundTag item = raw.m_6426_();
        item.m_128473_(BP_KEY);
        item.m_128473_(STAGE_KEY);
        return item;
    }

    private static byte[] mergeBlobs(byte[] base, byte[] added) {
        // Entries of base come first, then those of added.
        List<CompoundTag> merged = decodeRaw(base);
        merged.addAll(decodeRaw(added));
        return encodeRaw(merged);
    }

    private static void setBlob(PreparedStatement ps, int index, byte[] blob) throws Exception {
        // A null blob is written as SQL NULL, which keeps the empty-list rule above intact in the
        // database.
        if (blob == null) ps.setNull(index, Types.BLOB);
        else ps.setBytes(index, blob);
    }

    /**
     * A missing or non-numeric argument becomes -1, which every caller treats as out of range.
     */
    private static int intArg(List<String> args, int i) {
        if (args == null || i >= args.size()) return -1;
        try {
            return Integer.parseInt(args.get(i).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static long longArg(List<String> args, int i) {
        if (args == null || i >= args.size()) return -1L;
        try {
            return Long.parseLong(args.get(i).trim());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    // ---- schema ----

    private static void ensureSchema() throws Exception {
        // ready is set only after the table and both columns exist. Two threads racing here may
        // both run the DDL, which IF NOT EXISTS and the column check tolerate.
        if (ready) return;
        ShardDatabase.ensureSchema();
        Connection c = ShardDatabase.borrow();
        try (Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + table() + " ("
                    + "  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + "  a_uuid CHAR(36) NOT NULL,"
                    + "  a_name VARCHAR(32) NOT NULL,"
                    + "  a_server VARCHAR(64) NOT NULL,"
                    + "  b_uuid CHAR(36) NOT NULL,"
                    + "  b_name VARCHAR(32) NOT NULL,"
                    + "  b_server VARCHAR(64) NOT NULL,"
                    + "  state VARCHAR(16) NOT NULL,"
                    + "  a_offer LONGBLOB NULL,"
                    + "  b_offer LONGBLOB NULL,"
                    + "  a_return LONGBLOB NULL,"
                    + "  b_return LONGBLOB NULL,"
                    + "  a_confirmed TINYINT NOT NULL DEFAULT 0,"
                    + "  b_confirmed TINYINT NOT NULL DEFAULT 0,"
                    + "  a_zeni BIGINT NOT NULL DEFAULT 0,"
                    + "  b_zeni BIGINT NOT NULL DEFAULT 0,"
                    + "  created_at BIGINT NOT NULL,"
                    + "  updated_at BIGINT NOT NULL,"
                    + "  INDEX idx_a (a_uuid, state),"
                    + "  INDEX idx_b (b_uuid, state),"
                    + "  INDEX idx_state (state)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // Stakes for an existing table that predates them.
            addColumnIfMissing(c, table(), "a_zeni", "BIGINT NOT NULL DEFAULT 0");
            addColumnIfMissing(c, table(), "b_zeni", "BIGINT NOT NULL DEFAULT 0");
            ready = true;
        } finally {
            ShardDatabase.release(c);
        }
    }

    private static void addColumnIfMissing(Connection c, String table, String column, String definition)
            throws SQLException {
        // The column is added only when information_schema shows it absent from the current
        // database, so repeat startups make no change.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT COUNT(*) FROM information_schema.COLUMNS"
                        + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? AND COLUMN_NAME = ?")) {
            ps.setString(1, table);
            ps.setString(2, column);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getInt(1) > 0) return;
            }
        }
        try (Statement s = c.createStatement()) {
            s.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
            LoggingHandler.sulog.info("[shard] Added {}.{} to the trade table.", table, column);
        }
    }

}
