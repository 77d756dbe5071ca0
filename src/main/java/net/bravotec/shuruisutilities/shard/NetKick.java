package net.bravotec.shuruisutilities.shard;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/** Disconnects a player with a reason; a connection already gone is not an error. */
public final class NetKick {

    private NetKick() {}

    public static void disconnect(ServerGamePacketListenerImpl connection, Component reason) {
        if (connection == null) return;
        try {
            connection.m_9942_(reason);
        } catch (RuntimeException e) {
            LoggingHandler.sulog.warn("[shard] Could not disconnect {}: {}", connection.f_9743_.m_6302_(), e.toString());
        }
    }
}
