// Stand-in for the host's connection to one player's client: what is sent is recorded and printed, not encoded.
package net.minecraft.server.network;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.RecordComponent;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServerGamePacketListenerImpl {
    /** f_9743_: player; a respawn hands the connection to the new player. */
    public ServerPlayer f_9743_;
    private final MinecraftServer server;
    private final List<Packet<?>> sent = Collections.synchronizedList(new ArrayList<>());
    // Stand-in players connect from this machine.
    private final SocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565);

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.f_9743_ = player;
    }

    /** Every packet sent to this client, in order. */
    public List<Packet<?>> sent() {
        return sent;
    }

    /**
     * m_9829_: send. A system chat line prints as "[name] text" (colour codes stripped); any other packet
     * prints as "[name] packet Name fields".
     */
    public void m_9829_(Packet<?> packet) {
        sent.add(packet);
        String name = f_9743_.m_6302_();
        if (packet instanceof ClientboundCustomPayloadPacket payload && PROXY_CHANNEL.equals(payload.identifier().toString())) {
            proxy(payload);
        } else if (packet instanceof ClientboundSystemChatPacket chat) {
            System.out.println("[" + name + "] " + ChatFormatting.stripFormatting(chat.content().getString()));
        } else {
            System.out.println("[" + name + "] packet " + packet.getClass().getSimpleName() + " " + fields(packet));
        }
    }

    /** The plugin channel on which a server asks the proxy in front of it to move a player. */
    private static final String PROXY_CHANNEL = "bungeecord:main";

    /**
     * The proxy stand-in: a "Connect" message (two Java UTF strings, the subchannel and the target
     * server) moves the player to that server, which here means the line below and a disconnect.
     */
    private void proxy(ClientboundCustomPayloadPacket payload) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload.data().toByteArray()));
            if (!"Connect".equals(in.readUTF())) return;
            String target = in.readUTF();
            System.out.println("[proxy] " + f_9743_.m_6302_() + " -> " + target);
            server.m_6846_().kick(f_9743_);
        } catch (IOException e) {
            throw new UncheckedIOException("Unreadable proxy message", e);
        }
    }

    private static String fields(Packet<?> packet) {
        if (!packet.getClass().isRecord()) return packet.toString();
        StringBuilder out = new StringBuilder();
        for (RecordComponent c : packet.getClass().getRecordComponents()) {
            try {
                Object v = c.getAccessor().invoke(packet);
                if (out.length() > 0) out.append(' ');
                out.append(c.getName()).append('=').append(v instanceof Component comp ? ChatFormatting.stripFormatting(comp.getString()) : v);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return out.toString();
    }

    /** m_9942_: disconnect; prints the reason and takes the player off the server (PlayerLoggedOutEvent). */
    public void m_9942_(Component reason) {
        System.out.println("[" + f_9743_.m_6302_() + "] disconnected: " + ChatFormatting.stripFormatting(reason.getString()));
        server.m_6846_().kick(f_9743_);
    }

    /** m_9774_: teleport within the player's level. */
    public void m_9774_(double x, double y, double z, float yaw, float pitch) {
        f_9743_.m_7678_(x, y, z, yaw, pitch);
    }

    /** m_264262_: getRemoteAddress. */
    public SocketAddress m_264262_() {
        return address;
    }
}
