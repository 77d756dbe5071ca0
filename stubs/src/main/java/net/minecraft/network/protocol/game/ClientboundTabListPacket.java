// Stand-in for the host's packet that sends a client the tab list header and footer.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundTabListPacket(net.minecraft.network.chat.Component header, net.minecraft.network.chat.Component footer) implements Packet<ClientGamePacketListener> {
}
