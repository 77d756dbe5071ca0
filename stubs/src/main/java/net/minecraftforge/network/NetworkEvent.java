// Stand-in for Forge's network event context handed to a mod packet's handler.
package net.minecraftforge.network;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Network events; the stand-in host only needs the context of one received packet. */
public class NetworkEvent {

    /** Who sent the packet, and a way to run work on the server thread. */
    public static class Context {

        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        /** The player whose client sent the packet. */
        public ServerPlayer getSender() {
            return sender;
        }

        /** Runs the work on the server thread: at once when already there, else on the next pass of its queue. */
        public void enqueueWork(Runnable work) {
            MinecraftServer server = sender.m_20194_();
            if (server.isSameThread()) work.run();
            else server.execute(work);
        }

        public void setPacketHandled(boolean handled) {
            this.packetHandled = handled;
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }
    }
}
