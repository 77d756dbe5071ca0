// Stand-in for the host's packet that sends a client the command tree: the nodes the player may use, by name.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

import java.util.List;

public record ClientboundCommandsPacket(List<Node> commands) implements Packet<ClientGamePacketListener> {

    /** A node of the tree and the children the player may use below it; printed by its name. */
    public record Node(String name, List<Node> children) {
        @Override
        public String toString() {
            return name;
        }
    }
}
