// Stand-in for the host's network packet; the stand-in records and prints what is sent instead of encoding it.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
