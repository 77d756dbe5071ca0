// Stand-in for DragonMineZ's space pod destinations, read from config/dragonminez/spacepod_destinations.json.
package com.dragonminez.common.spacepod;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import net.minecraftforge.fml.loading.FMLPaths;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * The destinations the server offers: a JSON list of {@code {"dimension": id, "x": .., "y": .., "z": ..}}.
 * Read as the file is now; none without the file.
 */
public final class SpacePodDestinationRegistry {

    private SpacePodDestinationRegistry() {}

    public static List<SpacePodDestinationDefinition> getServerDestinations() {
        Path file = FMLPaths.CONFIGDIR.get().resolve("dragonminez/spacepod_destinations.json");
        if (!Files.isRegularFile(file)) return List.of();
        try (Reader in = Files.newBufferedReader(file)) {
            return new Gson().fromJson(in, new TypeToken<List<SpacePodDestinationDefinition>>() {}.getType());
        } catch (IOException e) {
            throw new UncheckedIOException("Reading " + file, e);
        }
    }
}
