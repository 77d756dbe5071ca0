// Stand-in for DragonMineZ's config access: the races' form files under config/dragonminez.
package com.dragonminez.common.config;

import com.google.gson.Gson;
import net.minecraftforge.fml.loading.FMLPaths;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/** Reads the config files as they are now, so an edit (or a file synced from another server) counts at once. */
public final class ConfigManager {

    private static final Gson GSON = new Gson();

    private ConfigManager() {}

    /** The race's form groups by name, one a file in its forms folder; empty for a race without forms. */
    public static Map<String, FormConfig> getAllFormsForRace(String race) {
        Map<String, FormConfig> groups = new TreeMap<>();
        Path folder = FMLPaths.CONFIGDIR.get().resolve("dragonminez/races").resolve(race).resolve("forms");
        if (!Files.isDirectory(folder)) return groups;
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".json")).toList()) {
                String name = file.getFileName().toString();
                try (Reader in = Files.newBufferedReader(file)) {
                    groups.put(name.substring(0, name.length() - ".json".length()), GSON.fromJson(in, FormConfig.class));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Reading the forms of race " + race, e);
        }
        return groups;
    }
}
