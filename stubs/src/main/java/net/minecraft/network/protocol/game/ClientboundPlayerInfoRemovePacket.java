// Stand-in for the host's packet that sends a client tab-list entries to remove.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoRemovePacket(java.util.List<java.util.UUID> profileIds) implements Packet<ClientGamePacketListener> {
}
