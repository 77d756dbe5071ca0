package net.bravotec.shuruisutilities.commons.network;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.hub.PacketEditorAction;

/**
 * The suite's network channel. The core's own messages are registered here; a module's screen
 * messages are registered by the module as it is built, so they exist exactly while the module
 * runs. Server-to-client messages are only ever sent from the server, so their server-side handler
 * just marks them handled; client-to-server messages are decoded and handed to their server entry.
 */
public final class NetworkUtils {

    private NetworkUtils() {}

    private static final String PROTOCOL = "1";

    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
            new ResourceLocation(ShuruisUtilities.MODID, "main"), () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

    private static int nextId;

    /** Registers the core's messages; the suite's start calls it once. */
    public static void init() {
        toServer(PacketEditorAction.class, PacketEditorAction::encode, PacketEditorAction::decode, PacketEditorAction::handle);
    }

    public static void sendTo(Object msg, ServerPlayer player) {
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    public static synchronized <M> void toServer(Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                                 Function<FriendlyByteBuf, M> decoder,
                                                 BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        INSTANCE.registerMessage(nextId++, type, encoder, decoder, handler);
    }

    public static synchronized <M> void toClient(Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                                 Function<FriendlyByteBuf, M> decoder) {
        INSTANCE.registerMessage(nextId++, type, encoder, decoder, (msg, ctx) -> ctx.get().setPacketHandled(true));
    }
}
