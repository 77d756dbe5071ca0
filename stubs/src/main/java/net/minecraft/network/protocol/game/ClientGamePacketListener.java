// Stand-in for the host's client-side handler of game packets (the type parameter of clientbound packets).
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
