// Stand-in for the host's packet that sends a client a menu to open.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundOpenScreenPacket(int containerId, net.minecraft.world.inventory.MenuType<?> type, net.minecraft.network.chat.Component title) implements Packet<ClientGamePacketListener> {
}
