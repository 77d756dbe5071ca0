package net.bravotec.shuruisutilities.permissions.gui;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: a button of the permissions editor. {@link PermGuiServer#handleAction} reads
 * the action and its three arguments (never null, empty when unused) on the server thread.
 */
public class PacketPermAction {

    public final String action;
    public final String a;
    public final String b;
    public final String c;

    public PacketPermAction(String action, String a, String b, String c) {
        this.action = action;
        this.a = a;
        this.b = b;
        this.c = c;
    }

    public static void encode(PacketPermAction msg, FriendlyByteBuf buf) {
        buf.writeUtf(msg.action);
        buf.writeUtf(msg.a);
        buf.writeUtf(msg.b);
        buf.writeUtf(msg.c);
    }

    public static PacketPermAction decode(FriendlyByteBuf buf) {
        return new PacketPermAction(buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readUtf());
    }

    public static void handle(PacketPermAction msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        ServerPlayer player = context.getSender();
        if (player != null) {
            context.enqueueWork(() -> PermGuiServer.handleAction(player, msg));
        }
        context.setPacketHandled(true);
    }
}
