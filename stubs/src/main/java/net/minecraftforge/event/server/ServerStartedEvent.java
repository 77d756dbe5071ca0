// Stand-in for Forge's ServerStartedEvent, posted by the stand-in start.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** The server has started and is ticking. */
public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
