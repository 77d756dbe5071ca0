package net.bravotec.dev.shuruis_raid_bosses.util;

import net.minecraft.server.MinecraftServer;

/** Server-wide announcements of the raid half. */
public final class Announcer {

    private Announcer() {}

    /** Sends an admin-written, {@code &}-coloured message to every player online. */
    public static void broadcast(MinecraftServer server, String message) {
        if (server == null || message == null) return;
        server.m_6846_().m_240416_(TextUtil.color(message), false);
    }
}
