package net.bravotec.shuruisutilities.hub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Client to server: a button pressed on one of the suite's screens. It names the screen (the same
 * id {@link PacketEditorData} opened it with), the action and the action's string arguments, and
 * is handed on the server thread to the server entry registered for that screen.
 */
public class PacketEditorAction {

    /** A screen's server entry. */
    @FunctionalInterface
    public interface Handler {
        void handle(ServerPlayer player, String action, List<String> args);
    }

    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();

    /** A client may send no more arguments than this, so a bad count cannot make the server read without end. */
    private static final int MAX_ARGS = 64;

    public final String editorId;
    public final String action;
    public final List<String> args;

    public PacketEditorAction(String editorId, String action, List<String> args) {
        this.editorId = editorId;
        this.action = action;
        this.args = args;
    }

    /** Names the server entry for a screen id. */
    public static void register(String editorId, Handler handler) {
        HANDLERS.put(editorId, handler);
    }

    public static void encode(PacketEditorAction msg, FriendlyByteBuf buf) {
        buf.writeUtf(msg.editorId);
        buf.writeUtf(msg.action);
        buf.writeVarInt(msg.args.size());
        for (String a : msg.args) buf.writeUtf(a);
    }

    public static PacketEditorAction decode(FriendlyByteBuf buf) {
        String editorId = buf.readUtf();
        String action = buf.readUtf();
        int n = buf.readVarInt();
        if (n < 0 || n > MAX_ARGS) throw new IllegalArgumentException("Too many arguments: " + n);
        List<String> args = new ArrayList<>(n);
        for (int i = 0; i < n; i++) args.add(buf.readUtf());
        return new PacketEditorAction(editorId, action, args);
    }

    public static void handle(PacketEditorAction msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        ServerPlayer player = context.getSender();
        context.enqueueWork(() -> {
            Handler handler = HANDLERS.get(msg.editorId);
            if (player == null || handler == null) {
                LoggingHandler.sulog.debug("[network] Ignored action {} for unknown screen {}.", msg.action, msg.editorId);
                return;
            }
            handler.handle(player, msg.action, msg.args);
        });
        context.setPacketHandled(true);
    }
}
