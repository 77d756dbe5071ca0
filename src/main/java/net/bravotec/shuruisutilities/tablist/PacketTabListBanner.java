package net.bravotec.shuruisutilities.tablist;

import net.minecraft.network.FriendlyByteBuf;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;

/** Server to client: the tab list's banner image (PNG bytes; empty = no banner). */
public record PacketTabListBanner(byte[] png) {

    /** Puts the message on the suite's channel; NetworkUtils.init calls it at the start. */
    public static void register() {
        NetworkUtils.toClient(PacketTabListBanner.class, PacketTabListBanner::encode, PacketTabListBanner::decode);
    }

    public static void encode(PacketTabListBanner msg, FriendlyByteBuf buf) { buf.writeByteArray(msg.png); }

    public static PacketTabListBanner decode(FriendlyByteBuf buf) { return new PacketTabListBanner(buf.readByteArray()); }
}
