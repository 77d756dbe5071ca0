// Stand-in for Forge's access to the running server.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

/** Holds the server that is running, set by the stand-in start and cleared when it stops. */
public class ServerLifecycleHooks {

    private static volatile MinecraftServer currentServer;

    /** The running server, or null before start and after stop. */
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
