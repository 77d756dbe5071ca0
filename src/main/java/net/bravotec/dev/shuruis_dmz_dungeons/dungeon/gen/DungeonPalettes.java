/*
 * Turns a theme name into a DungeonPalette by reading a JSON resource through the server's
 * resource manager and memoising the result. get normalises the theme to an uppercase key, checks
 * CACHE, and on a miss calls load. load maps the key to a lowercase file name, reads an optional
 * "passthrough" string array and an optional "map" object of string values, and returns null on
 * any failure.
 */
package net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.GsonHelper;
import net.bravotec.dev.shuruis_dmz_dungeons.Shuruis_dmz_dungeons;

/**
 * Loads and caches per-theme palettes from
 * {@code dmz_ragnarok:dungeon_palettes/<theme>.json}, the theme name lowercased
 * (KAIO reads {@code kai}). Successfully loaded palettes are cached per theme
 * until {@link #clearCache()}.
 */
public final class DungeonPalettes {

    private static final Map<String, DungeonPalette> CACHE = new ConcurrentHashMap<>();

    private DungeonPalettes() {}

    /** The theme's palette, or null when the file is missing or unreadable (rooms then place with no swap). */
    public static DungeonPalette get(MinecraftServer server, String theme) {
        // Uppercasing makes "kaio" and "KAIO" share one cache entry; a null theme becomes
        // OVERWORLD and so reads overworld.json.
        String key = theme == null ? "OVERWORLD" : theme.toUpperCase();
        DungeonPalette cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        DungeonPalette loaded = load(server, key);
        // Only successful loads are cached, so a missing or broken file is looked up and logged
        // again on every call until it is fixed.
        if (loaded != null) {
            CACHE.put(key, loaded);
        }
        return loaded;
    }

    public static void clearCache() {
        CACHE.clear();
    }

    private static String themeToFile(String theme) {
        // The theme arrives uppercased from get, so an exact match is enough here: "KAIO" reads
        // kai.json, while "NETHER" reads nether.json.
        if ("KAIO".equals(theme)) return "kai";
        return theme.toLowerCase();
    }

    @SuppressWarnings("deprecation")
    private static DungeonPalette load(MinecraftServer server, String theme) {
        ResourceLocation id = new ResourceLocation("dmz_ragnarok", "dungeon_palettes/" + themeToFile(theme) + ".json");
        Optional<Resource> resource = server.m_177941_().m_213713_(id);
        if (resource.isEmpty()) {
            Shuruis_dmz_dungeons.LOGGER.warn("[{}] Palette {} not found; rooms on this theme place with no swap.",
                    "dmz_ragnarok", id);
            return null;
        }
        try (InputStream stream = resource.get().m_215507_();
             InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            JsonObject root = GsonHelper.m_13859_(reader);
            Set<String> passthrough = new HashSet<>();
            // Both keys are optional; a file with neither yields a palette with empty tables.
            if (root.has("passthrough")) {
                JsonArray array = GsonHelper.m_13933_(root, "passthrough");
                for (JsonElement e : array) {
                    // A non-string element makes getAsString throw, which the catch below turns
                    // into a null result for the whole palette.
                    passthrough.add(e.getAsString());
                }
            }
            Map<String, String> map = new HashMap<>();
            if (root.has("map")) {
                JsonObject m = GsonHelper.m_13930_(root, "map");
                for (Map.Entry<String, JsonElement> e : m.entrySet()) {
                    map.put(e.getKey(), e.getValue().getAsString());
                }
            }
            return new DungeonPalette(theme, passthrough, map);
        } catch (Exception e) {
            Shuruis_dmz_dungeons.LOGGER.warn("[{}] Failed to read palette {} ({}).",
                    "dmz_ragnarok", id, e.toString());
            return null;
        }
    }
}
