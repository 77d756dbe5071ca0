// Stand-in for Forge's ServerStoppingEvent, posted by the stand-in start.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** The server is stopping; players are still connected and data can be saved. */
public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
