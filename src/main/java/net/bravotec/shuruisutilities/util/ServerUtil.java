package net.bravotec.shuruisutilities.util;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Server helpers. */
public final class ServerUtil {

    private ServerUtil() {}

    /** The level of a dimension id such as "minecraft:overworld", or null when it is not loaded here. */
    public static ServerLevel getWorldFromString(String dimId) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ResourceLocation id = dimId == null ? null : ResourceLocation.m_135820_(dimId);
        if (server == null || id == null) return null;
        return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }
}
