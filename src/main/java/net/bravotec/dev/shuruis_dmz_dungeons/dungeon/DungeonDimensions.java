package net.bravotec.dev.shuruis_dmz_dungeons.dungeon;

import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** The theme levels that floors and rift arenas stand in ({@code dmz_ragnarok:dungeon_<theme>}), created when first needed. */
public final class DungeonDimensions {

    private static final String PREFIX = "dungeon_";
    private static final ResourceLocation INSTANCED = new ResourceLocation("dmz_ragnarok", "dungeon");

    private DungeonDimensions() {}

    /** The level key of a theme; a blank theme is OVERWORLD. */
    public static ResourceKey<Level> levelForTheme(String theme) {
        String name = theme == null || theme.isBlank() ? "overworld" : theme.trim().toLowerCase(Locale.ROOT);
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dmz_ragnarok", PREFIX + name));
    }

    /**
     * Whether the level is the dungeon dimension of instanced runs ({@code dmz_ragnarok:dungeon},
     * the Dungeons.Instanced module, whose classes are not in this tree). A theme's level is not
     * one: floors stand there by X, and a crate there opens with its floor's config
     * ({@link DungeonCrates#openFromBlock}).
     */
    public static boolean isDungeon(ServerLevel level) {
        return INSTANCED.equals(level.m_46472_().m_135782_());
    }

    /** The level, created now if the server does not have it yet. */
    public static ServerLevel getOrCreateLevel(MinecraftServer server, ResourceKey<Level> key) {
        ServerLevel level = server.m_129880_(key);
        return level != null ? level : server.createRuntimeLevel(key);
    }
}
