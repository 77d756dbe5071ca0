package net.bravotec.dev.shuruis_dmz_dungeons.dungeon;

import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** The dungeon levels, one per theme ({@code dmz_ragnarok:dungeon_<theme>}), created when first needed. */
public final class DungeonDimensions {

    private static final String PREFIX = "dungeon_";

    private DungeonDimensions() {}

    /** The level key of a theme; a blank theme is OVERWORLD. */
    public static ResourceKey<Level> levelForTheme(String theme) {
        String name = theme == null || theme.isBlank() ? "overworld" : theme.trim().toLowerCase(Locale.ROOT);
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dmz_ragnarok", PREFIX + name));
    }

    public static boolean isDungeon(ServerLevel level) {
        ResourceLocation id = level.m_46472_().m_135782_();
        return "dmz_ragnarok".equals(id.m_135827_()) && id.m_135815_().startsWith(PREFIX);
    }

    /** The level, created now if the server does not have it yet. */
    public static ServerLevel getOrCreateLevel(MinecraftServer server, ResourceKey<Level> key) {
        ServerLevel level = server.m_129880_(key);
        return level != null ? level : server.createRuntimeLevel(key);
    }
}
