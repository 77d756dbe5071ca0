package net.bravotec.shuruisutilities.shard;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.UserIdent;
import net.bravotec.shuruisutilities.commands.item.CommandVirtualchest;
import net.bravotec.shuruisutilities.commands.util.CommandExecutionGuard;
import net.bravotec.shuruisutilities.ragnarok.LegacyIds;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

import org.jetbrains.annotations.NotNull;

/**
 * Make {@code /invsee}, {@code /enderchest} and {@code /pv} work on a player who is not on this server.
 *
 * <p>Only targets that are not online locally are intercepted; every local case is left to the normal command handling.
 *
 * <ul>
 *   <li>Every view it opens is <b>read-only</b> ({@link ReadOnlyChestMenu}).
 *   <li>If the target is online on another server, that server is asked to write its in-memory state to the database first, and
 *       the record is re-read. If it does not answer in time, the last saved record is shown instead.
 *   <li>Offline targets are shown from their last saved record.
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class ShardInvView {
    /** How long to wait for the owning server to finish writing before falling back to the stored record. */
    private static final long FLUSH_TIMEOUT_MILLIS = 1_500;

    /**
     * How long an unanswered capture request may sit before it is deleted as abandoned. Without this sweep the table would keep
     * every request that was never cleaned up.
     */
    private static final long REQUEST_TTL_MILLIS = 30_000;

    /**
     * The capture-request table, one row per cross-server view that has been asked for. Self-cleaning: the requester deletes its
     * row once it is done waiting, and {@link #poll} sweeps rows older than {@link #REQUEST_TTL_MILLIS}.
     */
    private static String table() { return ShardConfig.table("inv_capture"); }

    /**
     * The schema is created at most once per process.
     *
     * <p>{@link #ensureSchema} runs from both {@link #poll} and {@link #flushAndReread}. Without this fast path it would borrow a
     * connection and run a {@code CREATE TABLE IF NOT EXISTS} on every call.
     */
    private static volatile boolean ready;

    private static volatile ExecutorService viewExec;

    private ShardInvView() { }

    private enum Kind { INVSEE, ENDERCHEST, PV }

    /**
     * Maps a command root, aliases included, to a view kind. Null means the command is not
     * intercepted.
     */
    private static Kind kindOf(String root) {
        String r = root.toLowerCase(Locale.ROOT);
        if (r.equals("invsee")) return Kind.INVSEE;
        if (r.equals("enderchest") || r.equals("echest")) return Kind.ENDERCHEST;
        if (r.equals("pv") || r.equals("virtualchest") || r.equals("vchest")) return Kind.PV;
        return null;
    }

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onCommand(CommandEvent event) {
        // A failure here must only ever cost the cross-server feature, never the command itself.
        try {
        // A command already cancelled by another listener is left alone.
        if (event.isCanceled() || !ShardSync.active()) return;

        CommandSourceStack source = event.getParseResults().getContext().getSource();
        // Only real players are served; fake players and non-player sources pass through.
        if (!(source.m_81373_() instanceof ServerPlayer viewer) || source.m_81373_() instanceof FakePlayer) return;

        String line = event.getParseResults().getReader().getString().trim();
        if (line.startsWith("/")) line = line.substring(1);
        String[] parts = line.split("\\s+");
        // A bare command with no target is left to normal handling.
        if (parts.length < 2) return;

        Kind kind = kindOf(parts[0]);
        if (kind == null) return;

        // Only the exact argument shapes are handled; anything else is left to the normal command handling.
        String targetName;
        int vault = 1;
        if (kind == Kind.PV) {
            if (parts.length != 3) return;
            targetName = parts[1];
            // A non-numeric vault is left to normal handling. The default of 1 is only used for
            // PV.
            try { vault = Integer.parseInt(parts[2]); } catch (NumberFormatException notANumber) { return; }
        } else {
            if (parts.length != 2) return;
            targetName = parts[1];
        }

        // Selectors such as '@p' are left to the normal command handling.
        if (targetName.startsWith("@")) return;

        MinecraftServer server = viewer.m_20194_();
        if (server == null) return;
        if (server.m_6846_().m_11255_(targetName) != null) return; // local target: handled normally

        // Operators skip the node check; everyone else must hold every node the typed command needs.
        UUID viewerId = viewer.m_20148_();

        // Without a permission backend the command is not intercepted.
        if (APIRegistry.perms == null) return;
        boolean op = CommandExecutionGuard.isOperator(viewer.m_36316_(), server);
        // Left uncancelled on a denied node, so the normal command handling gives its own answer.
        if (!op && CommandExecutionGuard.firstDeniedNode(event.getParseResults(), UserIdent.get(viewer), server) != null) return;

        // Opening another player's vault additionally needs "su.pv.others".
        if (kind == Kind.PV && !op && !APIRegistry.perms.checkUserPermission(UserIdent.get(viewer), "su.pv.others")) {
            // Cancelled so the local command does not run after the refusal.
            event.setCanceled(true);
            viewer.m_213846_(
                    Component.m_237113_("You don't have permission to open other players' vaults.")
                            .m_130940_(ChatFormatting.RED)
            );
            return;
        }

        // Cancel before the async hop so the local command does not also run and report the target
        // as unknown. The view arrives later from the worker.
        event.setCanceled(true);
        // Effectively final copies for the lambda.
        Kind fk = kind;
        String fName = targetName;
        int fVault = vault;
        // Runs off the server thread because it does database reads and may wait up to
        // FLUSH_TIMEOUT_MILLIS for the owner.
        viewExec().execute(() -> build(viewerId, fk, fName, fVault));
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Inventory view interception failed: {}", t.toString(), t);
        }
    }

    /**
     * Reads the target's record by name, flushes a remote owner if needed, then hands the menu to
     * the server thread. Runs on the view pool.
     */
    private static void build(UUID viewerId, Kind kind, String targetName, int vault) {
        try {
            PlayerVault.View view = PlayerVault.readByName(targetName);
            if (view == null) {
                say(viewerId, Component.m_237113_("No player called '" + targetName + "' has ever been seen on the network.")
                        .m_130940_(ChatFormatting.RED));
                return;
            }

            // Which server, if any, currently holds the target.
            String self = ShardConfig.get().serverId;
            String liveOwner = PlayerVault.ownerOf(view.id());
            // A live owner equal to this server, while the target was not in the local list, is
            // treated like a stored record and not flushed.
            boolean onlineElsewhere = liveOwner != null && !liveOwner.equalsIgnoreCase(self);

            // "offline" is the marker the message at openView tests for.
            String source = (liveOwner != null) ? liveOwner : "offline";
            long updatedAt = view.updatedAt();

            // Only a copy the owner has just written out is live; on a null result the older
            // record and its timestamp are kept and shown as such.
            boolean flushed = false;
            if (onlineElsewhere) {
                PlayerVault.View fresh = flushAndReread(view.id(), liveOwner);
                if (fresh != null) {
                    view = fresh;
                    updatedAt = view.updatedAt();
                    flushed = true;
                }
            }

            // Checked after the re-read, since either record may lack data.
            if (view.data() == null) {
                say(viewerId, Component.m_237113_(view.name() + " has no saved data to show (never saved, or it could not be read).")
                        .m_130940_(ChatFormatting.RED));
                return;
            }

            CompoundTag data = view.data();
            String targetDisplay = view.name();
            String sourceServer = source;
            long asOf = updatedAt;
            boolean elsewhere = flushed;

            // Opening a menu must happen on the server thread, with the viewer looked up THERE. Holding a ServerPlayer across
            // an async hop is how you open a menu on a player who quit half a second ago.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return;
            server.execute(() -> {
                ServerPlayer viewer = server.m_6846_().m_11259_(viewerId);
                if (viewer == null) return;
                openView(viewer, kind, targetDisplay, vault, data, sourceServer, asOf, elsewhere);
            });
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not build a cross-server view of '{}': {}", targetName, t.toString());
            // say hops to the server thread and drops the message if the viewer has left.
            say(viewerId, Component.m_237113_("That inventory could not be read right now. Try again shortly.")
                    .m_130940_(ChatFormatting.RED));
        }
    }

    /**
     * Must run on the server thread. Every failure is reported to the viewer instead of being
     * thrown.
     */
    private static void openView(ServerPlayer viewer, Kind kind, String targetName, int vault, CompoundTag data,
                                 String sourceServer, long updatedAt, boolean onlineElsewhere) {
        try {
            Container container;
            int rows;
            MenuType<?> type;
            String what;

            switch (kind) {
                case ENDERCHEST -> {
                    container = enderView(data);
                    rows = 3;
                    type = MenuType.f_39959_;
                    what = "ender chest";
                }
                case PV -> {
                    // Sized like the virtual chest command's own menu.
                    rows = CommandVirtualchest.rowCount;
                    // The list is indexed from zero, so rows must be at least 1.
                    type = CommandVirtualchest.chestTypes.get(rows - 1);
                    container = pvView(data, vault, rows * 9);
                    what = CommandVirtualchest.name + " #" + vault;
                }
                default -> {
                    container = inventoryView(data);
                    rows = 6;
                    type = MenuType.f_39962_;
                    what = "inventory";
                }
            }

            // Close whatever menu is already open before opening the view.
            if (viewer.f_36096_ != viewer.f_36095_) {
                viewer.m_6915_();
            }
            viewer.m_9217_();
            final Container finalContainer = container;
            final int finalRows = rows;
            final MenuType<?> finalType = type;
            final String title = targetName + "'s " + what + " (read-only)";

            viewer.m_5893_(new MenuProvider() {
                @Override
                public AbstractContainerMenu m_7208_(int id, @NotNull Inventory inv, @NotNull Player player) {
                    return new ReadOnlyChestMenu(finalType, id, inv, finalContainer, finalRows);
                }

                @Override
                public @NotNull Component m_5446_() {
                    return Component.m_237113_(title);
                }
            });

            // For example "offline, as of 5m ago", or "as of 2h ago on <server>" when the owner is
            // this or an unflushed server.
            String when = onlineElsewhere ? ("live from " + sourceServer)
                    : (sourceServer.equals("offline") ? "offline, as of " : "as of ") + ago(updatedAt)
                      + (sourceServer.equals("offline") ? "" : " on " + sourceServer);
            viewer.m_213846_(Component.m_237113_("Viewing " + targetName + "'s " + what + " (" + when
                    + "). Read-only: you cannot change it from here.").m_130940_(ChatFormatting.GRAY));
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not open a cross-server view for {}: {}", viewer.m_36316_().getName(), t.toString());
            viewer.m_213846_(Component.m_237113_("That inventory could not be shown right now.")
                    .m_130940_(ChatFormatting.RED));
        }
    }

    // -------------------------------------------------- view containers ----------------------------------------

    private static Container inventoryView(CompoundTag data) {
        // Six rows of nine: 0-35 main and hotbar, 36-39 armour, 40 offhand, 45-53 curios. Slots
        // 41-44 stay empty.
        SimpleContainer c = new SimpleContainer(54);
        CompoundTag character = data.m_128469_("character");

        ListTag inv = character.m_128437_("inv", 10);
        for (int i = 0; i < inv.size(); i++) {
            CompoundTag entry = inv.m_128728_(i);
            // Slot is stored as a byte, so armour (100-103) and offhand (150) come back negative;
            // masking restores them, e.g. 150 is read as -106 and -106 & 0xFF gives 150.
            int slot = entry.m_128445_("Slot") & 0xFF;
            // Main grid and hotbar in 0-35, armour in 36-39, offhand at 40.
            int view;
            if (slot < 36) view = slot;                 // main + hotbar, in place
            else if (slot >= 100 && slot < 104) view = 36 + (slot - 100); // armour: feet, legs, chest, head
            else if (slot == 150) view = 40;            // offhand
            else continue;
            c.m_6836_(view, ItemStack.m_41712_(LegacyIds.normalizeItemTag(entry)));
        }

        ListTag curios = character.m_128437_("curios", 10);
        for (int i = 0; i < curios.size(); i++) {
            CompoundTag entry = curios.m_128728_(i);
            int slot = entry.m_128451_("Slot");
            // Curio slots 0-8 map to view slots 45-53, the sixth row. Any other index is dropped.
            if (slot < 0 || slot >= 9) continue;
            // Curios fill the bottom row.
            c.m_6836_(45 + slot, ItemStack.m_41712_(LegacyIds.normalizeItemTag(entry)));
        }
        return c;
    }

    private static Container enderView(CompoundTag data) {
        // Three rows of nine, one per ender chest slot.
        SimpleContainer c = new SimpleContainer(27);
        ListTag ender = data.m_128437_("ender", 10);
        for (int i = 0; i < ender.size(); i++) {
            CompoundTag entry = ender.m_128728_(i);
            int slot = entry.m_128445_("Slot") & 0xFF;
            if (slot >= 0 && slot < 27) c.m_6836_(slot, ItemStack.m_41712_(LegacyIds.normalizeItemTag(entry)));
        }
        return c;
    }

    private static Container pvView(CompoundTag data, int vault, int size) {
        SimpleContainer c = new SimpleContainer(size);
        CompoundTag forge = data.m_128469_("forge");
        // Tag type 9 is a list, so each entry is one vault's item list.
        ListTag vaults = forge.m_128437_("VirtualChestItems", 9);
        // Vaults are numbered from 1, so vault 1 is index 0. Zero, negative or past-the-end
        // numbers show an empty vault.
        if (vault - 1 < 0 || vault - 1 >= vaults.size()) return c; // a vault this player has never owned: show it empty
        ListTag items = vaults.m_128744_(vault - 1);
        // Items beyond the menu's size are not shown.
        for (int i = 0; i < items.size() && i < size; i++) c.m_6836_(i, ItemStack.m_41712_(items.m_128728_(i)));
        return c;
    }

    // ------------------------------------------------------------ read-only menu ----------------------------------------

    /**
     * A chest menu the viewer cannot change anything in.
     *
     * <p>No view slot accepts a placement or allows a pickup ({@link ReadOnlySlot}), and shift-click is refused outright before
     * it can move anything.
     */
    private static final class ReadOnlyChestMenu extends AbstractContainerMenu {
        private final Container view;

        private ReadOnlyChestMenu(MenuType<?> type, int id, Inventory playerInv,
                                  Container view, int rows) {
            super(type, id);
            this.view = view;

            // Moves the player inventory down for taller menus and up for shorter ones: 6 rows
            // gives +36, so the hotbar sits at y 197; 3 rows gives -18, so it sits at y 143.
            int titleShift = (rows - 4) * 18;
            for (int r = 0; r < rows; r++) {
                for (int col = 0; col < 9; col++) {
                    m_38897_(new ReadOnlySlot(view, col + r * 9, 8 + col * 18, 18 + r * 18));
                }
            }
            for (int r = 0; r < 3; r++) {
                for (int col = 0; col < 9; col++) {
                    m_38897_(new Slot(playerInv, col + r * 9 + 9, 8 + col * 18, 103 + r * 18 + titleShift));
                }
            }
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(playerInv, col, 8 + col * 18, 161 + titleShift));
            }
        }

        @Override
        public @NotNull ItemStack m_7648_(@NotNull Player player, int index) {
            // Returning an empty stack ends shift-click handling with nothing moved.
            return ItemStack.f_41583_;
        }

        @Override
        public boolean m_6875_(@NotNull Player player) {
            // Validity is left to the view container.
            return view.m_6542_(player);
        }
    }

    private static final class ReadOnlySlot extends Slot {
        private ReadOnlySlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean m_5857_(@NotNull ItemStack stack) {
            // Refuses every stack, so nothing can be placed into the view.
            return false;
        }

        @Override
        public boolean m_8010_(@NotNull Player player) {
            // Refuses every player, so nothing can be taken out of the view.
            return false;
        }
    }

    // ------------------------------------------------------- capture request -------------------------------------------------

    /**
     * Ask the owning server to write out what it has in memory right now, and wait for it to say it has.
     *
     * @return the re-read record once the owner confirmed the write, or {@code null} if it failed or did not answer in time.
     */
    private static PlayerVault.View flushAndReread(UUID id, String ownerServer) {
        // A negative id means the request could not be queued.
        long requestId = insertCaptureRequest(id, ownerServer);
        if (requestId < 0) return null;
        try {
            // Polls every 100 ms until the 1.5 s deadline, so at most about 15 state reads per
            // request.
            long deadline = System.currentTimeMillis() + FLUSH_TIMEOUT_MILLIS;
            while (System.currentTimeMillis() < deadline) {
                String state = captureRequestState(requestId);
                // Null means the row is gone (swept or deleted) or could not be read. Either way
                // the stored record is used.
                if (state == null) return null;
                if ("DONE".equals(state)) return PlayerVault.readById(id);
                if ("FAILED".equals(state)) return null;
                // Restores the interrupt flag so the pool thread still sees it.
                try { Thread.sleep(100); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); return null; }
            }
            return null; // timed out: the owner is not answering
        } finally {
            deleteCaptureRequest(requestId);
        }
    }

    private static long insertCaptureRequest(UUID id, String ownerServer) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + table() + " (target_uuid, target_server, requested_at, state) VALUES (?, ?, ?, 'PENDING')",
                    Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, id.toString());
                ps.setString(2, ownerServer);
                ps.setLong(3, System.currentTimeMillis());
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    // With no generated key the request is treated as not queued.
                    if (keys.next()) return keys.getLong(1);
                }
            }
            return -1;
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not queue a capture request for {}: {}", id, t.toString());
            return -1;
        } finally { ShardDatabase.release(c); }
    }

    private static String captureRequestState(long requestId) {
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement("SELECT state FROM " + table() + " WHERE id = ?")) {
                ps.setLong(1, requestId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return rs.getString(1);
                }
            }
            return null;
        } catch (Throwable t) {
            // Logged at debug only: a failed read simply ends the wait.
            LoggingHandler.sulog.debug("[shard] Could not read capture request {}: {}", requestId, t.toString());
            return null;
        } finally { ShardDatabase.release(c); }
    }

    private static void deleteCaptureRequest(long requestId) {
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table() + " WHERE id = ?")) {
                ps.setLong(1, requestId);
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.debug("[shard] Could not delete capture request {}: {}", requestId, t.toString());
        } finally { ShardDatabase.release(c); }
    }

    /**
     * Answer capture requests addressed to this server, and sweep abandoned ones.
     *
     * <p>Claiming is an <b>atomic</b> {@code PENDING -> RUNNING} update, so once one poll has taken a row no other poll can take
     * it. The capture itself is handed to the server thread rather than run here.
     */
    static void poll() {
        if (!ShardSync.active()) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            String self = ShardConfig.get().serverId;
            // Rows requested before this cutoff are neither claimed nor kept. The same value
            // drives the sweep below.
            long fresh = System.currentTimeMillis() - REQUEST_TTL_MILLIS;

            // Holds only the id, paired by index with targets.
            List<long[]> claims = new ArrayList<>();   // {id}
            List<UUID> targets = new ArrayList<>();
            // Read both fields in one query.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id, target_uuid FROM " + table() + " WHERE state = 'PENDING' AND target_server = ? AND requested_at > ?")) {
                ps.setString(1, self);
                ps.setLong(2, fresh);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        claims.add(new long[]{rs.getLong(1)});
                        // A malformed uuid throws here and ends the whole poll, sweep included,
                        // before any row is claimed.
                        targets.add(UUID.fromString(rs.getString(2)));
                    }
                }
            }

            for (int i = 0; i < claims.size(); i++) {
                long reqId = claims.get(i)[0];
                UUID targetId = targets.get(i);
                // The claim only succeeds while the row is still PENDING, so of two polls racing
                // for one row exactly one sees an update count of 1.
                try (PreparedStatement ps = c.prepareStatement("UPDATE " + table() + " SET state = 'RUNNING' WHERE id = ? AND state = 'PENDING'")) {
                    ps.setLong(1, reqId);
                    if (ps.executeUpdate() == 0) continue; // another poll won this row - let it run the capture
                }
                // Capturing touches the live player, so it must run on the server thread, not on
                // the polling thread.
                server.execute(() -> capture(server, reqId, targetId));
            }

            // Sweeps every row older than the cutoff whatever its state, RUNNING included, so a
            // capture that outlives the TTL finds its row gone.
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table() + " WHERE requested_at < ?")) {
                ps.setLong(1, fresh);
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Capture request poll failed: {}", t.toString());
        } finally { ShardDatabase.release(c); }
    }

    private static void capture(MinecraftServer server, long reqId, UUID targetId) {
        ServerPlayer target = server.m_6846_().m_11259_(targetId);
        // The request is failed so the requester stops waiting before its deadline.
        if (target == null) {
            // Not on this server any more, so there is nothing in memory to capture.
            markState(reqId, "FAILED");
            return;
        }

        String name = target.m_36316_().getName();
        CompoundTag snapshot;
        try {
            snapshot = ShardPayload.captureInPlace(target);
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not capture {} for a remote view: {}", name, t.toString());
            markState(reqId, "FAILED");
            return;
        }

        // Save off the server thread, and only confirm once the write has actually landed.
        ShardExecutor.submit(targetId, () -> {
            boolean ok = PlayerVault.save(targetId, name, snapshot, false);
            // If the requester already deleted the row, this updates nothing.
            markState(reqId, ok ? "DONE" : "FAILED");
        });
    }

    private static void markState(long reqId, String state) {
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement("UPDATE " + table() + " SET state = ? WHERE id = ?")) {
                ps.setString(1, state);
                ps.setLong(2, reqId);
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not mark capture request {} as {}: {}", reqId, state, t.toString());
        } finally { ShardDatabase.release(c); }
    }

    // ------------------------------------------------------------------- misc --------------------------------------------

    private static ExecutorService viewExec() {
        ExecutorService e = viewExec;
        // Double-checked under the class lock, with the volatile field read once. A pool that was
        // shut down is replaced rather than reused.
        if (e == null || e.isShutdown()) {
            synchronized (ShardInvView.class) {
                e = viewExec;
                if (e == null || e.isShutdown()) {
                    // Daemon threads, so pending views never keep the process alive at shutdown.
                    e = Executors.newFixedThreadPool(3, r -> {
                        Thread t = new Thread(r, "su-shard-invview");
                        t.setDaemon(true);
                        return t;
                    });
                    viewExec = e;
                }
            }
        }
        return e;
    }

    private static void say(UUID id, Component message) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) player.m_213846_(message);
        });
    }

    private static String ago(long epochMillis) {
        // Negative ages from clock skew read as 0s. Example: 5,400,000 ms ago is 5400 s, 90 min,
        // shown as "1h ago".
        long secs = Math.max(0, (System.currentTimeMillis() - epochMillis) / 1000);
        if (secs < 60) return secs + "s ago";
        long mins = secs / 60;
        if (mins < 60) return mins + "m ago";
        long hours = mins / 60;
        if (hours < 24) return hours + "h ago";
        return (hours / 24) + "d ago";
    }

    private static void ensureSchema() throws Exception {
        // ready is set only after the table statement succeeds, so a failure retries on the next
        // call. Two first calls racing may both run the statement, which IF NOT EXISTS tolerates.
        if (ready) return;

        ShardDatabase.ensureSchema();

        Connection c = ShardDatabase.borrow();
        try (Statement s = c.createStatement()) {
            // Matched back to the holder by uuid, never by a user-typed name.
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + table() + " ("
                    + "  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + "  target_uuid CHAR(36) NOT NULL,"
                    + "  target_server VARCHAR(64) NOT NULL,"
                    + "  requested_at BIGINT NOT NULL,"
                    + "  state VARCHAR(16) NOT NULL,"
                    + "  INDEX idx_target (target_server, state)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            ready = true;
        } finally { ShardDatabase.release(c); }
    }
}
