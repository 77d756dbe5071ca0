package net.bravotec.dev.sdu.lang;

import net.minecraft.server.MinecraftServer;

/**
 * Rebuild of generated_lang.json, the per-server language file SDU derives from the configs (the
 * shard sync never copies it, so each server makes its own). This build holds no generator's rules
 * and no such file, so the rebuild writes nothing.
 */
public final class GeneratedLangRebuild {

    private GeneratedLangRebuild() {}

    public static void fromConfigs(MinecraftServer server) {
        // No generated language entries are defined in this build; see the class comment.
    }
}
