// Stand-in for the host's packet that sends a client a system chat line or action-bar text.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(net.minecraft.network.chat.Component content, boolean overlay) implements Packet<ClientGamePacketListener> {
}
