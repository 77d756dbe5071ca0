// Stand-in for the host's packet that sends a client the command tree; the stand-in sends its size only.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundCommandsPacket(int rootCommands) implements Packet<ClientGamePacketListener> {
}
