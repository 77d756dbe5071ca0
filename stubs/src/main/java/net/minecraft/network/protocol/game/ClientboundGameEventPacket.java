// Stand-in for the host's packet that tells a client of a game event (weather starts or stops...).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundGameEventPacket(Type event, float param) implements Packet<ClientGamePacketListener> {
    /** f_132154_: START_RAINING. */
    public static final Type f_132154_ = new Type("start_raining");
    /** f_132155_: STOP_RAINING. */
    public static final Type f_132155_ = new Type("stop_raining");

    /** An event kind. */
    public record Type(String name) {
        @Override
        public String toString() {
            return name;
        }
    }
}
