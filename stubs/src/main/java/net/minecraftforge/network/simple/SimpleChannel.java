// Stand-in for Forge's simple mod channel: registered messages encoded into a buffer and delivered by the host.
package net.minecraftforge.network.simple;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A channel of mod messages. A message sent to players is encoded into a buffer and decoded again
 * as the client would read it; what each client gets is printed as its connection prints packets. A
 * message from a client is decoded from its buffer and handed to its handler.
 */
public class SimpleChannel {

    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byType = new ConcurrentHashMap<>();
    private final Map<Integer, Message<?>> byIndex = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        Message<M> m = new Message<>(index, type, encoder, decoder, handler);
        // A server started again in the same JVM registers its messages again: the same class at the
        // same index replaces the old entry, another class there is a clash.
        Message<?> old = byIndex.put(index, m);
        if (old != null && old.type() != type) {
            byIndex.put(index, old);
            throw new IllegalArgumentException("Channel " + name + " already has a message with index " + index);
        }
        byType.put(type, m);
    }

    /** Sends the message to every player of the target. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        Message<M> m = message(message.getClass());
        FriendlyByteBuf buf = new FriendlyByteBuf();
        m.encoder().accept(message, buf);
        byte[] bytes = buf.toByteArray();
        for (ServerPlayer player : target.players()) {
            // Each client decodes its own copy of the bytes, as the real one would.
            M received = m.decoder().apply(new FriendlyByteBuf(bytes));
            // Printed as the player's connection prints any packet it is sent.
            System.out.println("[" + player.m_6302_() + "] packet " + m.type().getSimpleName() + " " + describe(received));
        }
    }

    /** True when a message class of this simple name is registered here. */
    public boolean hasMessage(String simpleName) {
        return byType.keySet().stream().anyMatch(c -> c.getSimpleName().equals(simpleName));
    }

    /** A message of the given class arrives from the player's client: it is decoded and handled. */
    public void receive(ServerPlayer sender, String simpleName, FriendlyByteBuf buf) {
        Message<?> m = byType.values().stream().filter(x -> x.type().getSimpleName().equals(simpleName))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No message " + simpleName + " on " + name));
        handle(m, sender, buf);
    }

    private static <M> void handle(Message<M> m, ServerPlayer sender, FriendlyByteBuf buf) {
        M msg = m.decoder().apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context(sender);
        m.handler().accept(msg, () -> context);
        if (!context.getPacketHandled()) {
            System.err.println("Message " + m.type().getSimpleName() + " from " + sender.m_6302_() + " was not marked handled");
        }
    }

    @SuppressWarnings("unchecked")
    private <M> Message<M> message(Class<?> type) {
        Message<M> m = (Message<M>) byType.get(type);
        if (m == null) throw new IllegalArgumentException("Message " + type.getName() + " is not registered on " + name);
        return m;
    }

    /** The message's fields as {@code name=value}, in declaration order. */
    private static String describe(Object msg) {
        List<String> parts = new ArrayList<>();
        try {
            if (msg.getClass().isRecord()) {
                for (RecordComponent rc : msg.getClass().getRecordComponents()) {
                    parts.add(rc.getName() + "=" + text(rc.getAccessor().invoke(msg)));
                }
            } else {
                for (Field f : msg.getClass().getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true);
                    parts.add(f.getName() + "=" + text(f.get(msg)));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return String.join(" ", parts);
    }

    /** A field's value; raw bytes (an image, say) are shown by their length only. */
    private static String text(Object value) {
        if (value instanceof byte[] bytes) return "<" + bytes.length + " bytes>";
        if (value instanceof Object[] array) return Arrays.toString(array);
        if (value instanceof Component c) return ChatFormatting.stripFormatting(c.getString());
        return String.valueOf(value);
    }
}
