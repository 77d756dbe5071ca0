package net.bravotec.dev.sdu.compat;

import net.minecraft.server.MinecraftServer;

/**
 * Reload of the SDU sidecar's settings under config/sdu after they changed on disk. No part of SDU
 * in this build keeps those files loaded (each reader opens its file when asked), so a reload has
 * nothing to drop; it stays the one place a future cached reader is refreshed from.
 */
public final class SduSidecarReload {

    private SduSidecarReload() {}

    public static void reloadAll(MinecraftServer server) {
        // Nothing in this build caches config/sdu; the files on disk are already the settings.
    }
}
