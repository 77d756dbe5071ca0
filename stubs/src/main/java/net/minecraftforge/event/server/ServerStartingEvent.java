// Stand-in for Forge's ServerStartingEvent, posted by the stand-in start.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** The server has its levels and commands and is about to tick for the first time. */
public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
