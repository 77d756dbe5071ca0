package net.bravotec.shuruisutilities.economy;

import net.minecraft.network.FriendlyByteBuf;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;

/**
 * Server to client: the player's Zeni balance, for the HUD. Sent at login and every second.
 */
public class PacketZeniSync {

    public final long balance;

    public PacketZeniSync(long balance) {
        this.balance = balance;
    }

    /** Puts the packet on the suite's channel; NetworkUtils.init calls it at the start. */
    public static void register() {
        NetworkUtils.toClient(PacketZeniSync.class, PacketZeniSync::encode, PacketZeniSync::decode);
    }

    public static void encode(PacketZeniSync msg, FriendlyByteBuf buf) {
        buf.writeLong(msg.balance);
    }

    public static PacketZeniSync decode(FriendlyByteBuf buf) {
        return new PacketZeniSync(buf.readLong());
    }
}
