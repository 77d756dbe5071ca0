package net.bravotec.shuruisutilities.trade.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.hub.PacketEditorAction;
import net.bravotec.shuruisutilities.shard.ShardTrade;
import net.bravotec.shuruisutilities.trade.TradeManager;

/**
 * Server to client: opens or refreshes the trade screen ({@code active}) or closes it. The screen
 * answers with {@link PacketEditorAction} under the screen id {@link #SCREEN}: {@code add <slot>},
 * {@code remove <index>}, {@code setzeni <amount>}, {@code confirm}, {@code cancel}, handled by
 * {@link TradeManager#handle} (which hands a cross-server trade to {@link ShardTrade}).
 */
public class PacketOpenTrade {

    public static final String SCREEN = "trade";

    /** Puts the packet on the suite's channel and answers its screen; NetworkUtils.init calls it at the start. */
    public static void register() {
        NetworkUtils.toClient(PacketOpenTrade.class, PacketOpenTrade::encode, PacketOpenTrade::decode);
        PacketEditorAction.register(SCREEN, TradeManager::handle);
    }

    public boolean active;
    public String selfName = "";
    public String otherName = "";
    public boolean selfConfirmed;
    public boolean otherConfirmed;
    public long selfZeni;
    public long otherZeni;
    public List<ItemStack> selfOffer = new ArrayList<>();
    public List<ItemStack> otherOffer = new ArrayList<>();

    public static void encode(PacketOpenTrade msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.active);
        buf.writeUtf(msg.selfName);
        buf.writeUtf(msg.otherName);
        buf.writeBoolean(msg.selfConfirmed);
        buf.writeBoolean(msg.otherConfirmed);
        buf.writeLong(msg.selfZeni);
        buf.writeLong(msg.otherZeni);
        writeStacks(buf, msg.selfOffer);
        writeStacks(buf, msg.otherOffer);
    }

    public static PacketOpenTrade decode(FriendlyByteBuf buf) {
        PacketOpenTrade msg = new PacketOpenTrade();
        msg.active = buf.readBoolean();
        msg.selfName = buf.readUtf();
        msg.otherName = buf.readUtf();
        msg.selfConfirmed = buf.readBoolean();
        msg.otherConfirmed = buf.readBoolean();
        msg.selfZeni = buf.readLong();
        msg.otherZeni = buf.readLong();
        msg.selfOffer = readStacks(buf);
        msg.otherOffer = readStacks(buf);
        return msg;
    }

    private static void writeStacks(FriendlyByteBuf buf, List<ItemStack> stacks) {
        buf.writeVarInt(stacks.size());
        for (ItemStack s : stacks) buf.writeItem(s);
    }

    private static List<ItemStack> readStacks(FriendlyByteBuf buf) {
        List<ItemStack> out = new ArrayList<>();
        for (int n = buf.readVarInt(); n > 0; n--) out.add(buf.readItem());
        return out;
    }
}
