package net.bravotec.shuruisutilities.trade;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.shard.ShardTransfer;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Items staged in trades, per player. A staged item has left its owner's inventory, so the
 * escrow is written to {@code trade/escrow.dat} on every change, and the players' data with it:
 * after a crash or restart each stack is either in the owner's saved inventory or in the escrow,
 * which gives it back at the next login.
 */
public final class TradeEscrow {

    private static TradeEscrow instance;
    private static MinecraftServer instanceServer;

    private final Map<UUID, List<ItemStack>> staged = new LinkedHashMap<>();
    private final File file;
    private boolean written;

    private TradeEscrow(File file) {
        this.file = file;
    }

    /** The escrow of this server, read from disk the first time a server asks for it. */
    public static synchronized TradeEscrow get(MinecraftServer server) {
        if (instance == null || instanceServer != server) {
            File dir = new File(ShuruisUtilities.getSUDirectory(), "trade");
            instance = new TradeEscrow(new File(dir, "escrow.dat"));
            instance.read();
            instanceServer = server;
        }
        return instance;
    }

    /** Puts the stack in the player's inventory; what does not fit is dropped at their feet. */
    public static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        if (stack == null || stack.m_41619_()) return;
        if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
        savePlayers(player.m_20194_(), player.m_20148_());
    }

    /**
     * Writes the online players' data now that a stack moved between the owner's inventory and the
     * trade escrow or the auction house, whose files are written at once, so that after a crash the
     * stack is in one of them and not in both; on a network, the owner's vault row too.
     */
    public static void savePlayers(MinecraftServer server, UUID owner) {
        if (server == null) return;
        server.m_6846_().m_11302_();
        ServerPlayer player = server.m_6846_().m_11259_(owner);
        if (player != null) ShardTransfer.saveInPlace(player);
    }

    /** A copy of what the player has staged, in staging order. */
    public synchronized List<ItemStack> offer(UUID player) {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : staged.getOrDefault(player, List.of())) out.add(s.m_41777_());
        return out;
    }

    public synchronized void add(UUID player, ItemStack stack) {
        if (stack == null || stack.m_41619_()) return;
        staged.computeIfAbsent(player, k -> new ArrayList<>()).add(stack.m_41777_());
        write();
        if (written) savePlayers(instanceServer, player);
    }

    /** Takes one staged stack back out; an index out of range gives the empty stack. */
    public synchronized ItemStack removeAt(UUID player, int index) {
        List<ItemStack> list = staged.get(player);
        if (list == null || index < 0 || index >= list.size()) return ItemStack.f_41583_;
        ItemStack out = list.remove(index);
        if (list.isEmpty()) staged.remove(player);
        write();
        return out;
    }

    public synchronized List<ItemStack> takeAll(UUID player) {
        List<ItemStack> out = staged.remove(player);
        if (out == null) return new ArrayList<>();
        write();
        return out;
    }

    public synchronized boolean hasAny(UUID player) {
        List<ItemStack> list = staged.get(player);
        return list != null && !list.isEmpty();
    }

    private void read() {
        if (!file.isFile()) return;
        try (InputStream in = Files.newInputStream(file.toPath())) {
            CompoundTag root = NbtIo.m_128939_(in);
            for (String key : root.m_128431_()) {
                ListTag items = root.m_128437_(key, 10);
                List<ItemStack> list = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) list.add(ItemStack.m_41712_(items.m_128728_(i)));
                staged.put(UUID.fromString(key), list);
            }
        } catch (IOException | RuntimeException e) {
            LoggingHandler.sulog.error("[trade] Could not read the trade escrow {}: {}", file, e.toString());
        }
    }

    private void write() {
        CompoundTag root = new CompoundTag();
        for (Map.Entry<UUID, List<ItemStack>> e : staged.entrySet()) {
            ListTag items = new ListTag();
            for (ItemStack s : e.getValue()) items.add(s.m_41739_(new CompoundTag()));
            root.m_128365_(e.getKey().toString(), items);
        }
        written = writeNbtChecked(root, file, "[trade] Could not write the trade escrow {}: {}");
    }

    /**
     * Writes the tag to a temporary file and moves it into place, so a crash mid-write leaves the old
     * file whole (the escrow's and the auction's files); a failure is logged with {@code failure}.
     */
    public static void writeNbt(CompoundTag root, File file, String failure) {
        writeNbtChecked(root, file, failure);
    }

    private static boolean writeNbtChecked(CompoundTag root, File file, String failure) {
        try {
            file.getParentFile().mkdirs();
            File tmp = new File(file.getPath() + ".tmp");
            try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
                NbtIo.m_128947_(root, out);
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException e) {
            LoggingHandler.sulog.error(failure, file, e.toString());
            return false;
        }
    }
}
