// Stand-in for the host's packet that sends a client a whole chunk for the client to redraw.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundLevelChunkWithLightPacket(net.minecraft.world.level.chunk.LevelChunk chunk, net.minecraft.world.level.lighting.LevelLightEngine light, java.util.BitSet skyLight, java.util.BitSet blockLight) implements Packet<ClientGamePacketListener> {
}
