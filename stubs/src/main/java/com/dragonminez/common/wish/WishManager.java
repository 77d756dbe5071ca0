// Stand-in for DragonMineZ's wish lists, read from the world's dragonminez/wishes folder.
package com.dragonminez.common.wish;

import com.dragonminez.common.wish.wishes.TPSWish;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import org.slf4j.Logger;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * The wishes of each wish screen (one a dragon). {@code <screen id>.json} holds the screen's list:
 * {@code [{"type": "tps", "name": key, "description": key, "amount": n}, ...]}. A type the mod does
 * not know is left out with a warning.
 */
public final class WishManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static volatile Map<String, List<Wish>> wishes = Map.of();

    private WishManager() {}

    public static Map<String, List<Wish>> getAllWishes() {
        return wishes;
    }

    /** Reads every wish file in the folder (none when it does not exist). */
    public static void load(Path folder) throws IOException {
        Map<String, List<Wish>> loaded = new TreeMap<>();
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.list(folder)) {
                for (Path file : files.filter(p -> p.toString().endsWith(".json")).toList()) {
                    String name = file.getFileName().toString();
                    List<Wish> list = new ArrayList<>();
                    try (Reader in = Files.newBufferedReader(file)) {
                        for (JsonElement e : JsonParser.parseReader(in).getAsJsonArray()) {
                            Wish wish = wish(e.getAsJsonObject());
                            if (wish != null) list.add(wish);
                            else LOGGER.warn("Unknown wish type in {}: {}", file, e);
                        }
                    }
                    loaded.put(name.substring(0, name.length() - ".json".length()), Collections.unmodifiableList(list));
                }
            }
        }
        wishes = Collections.unmodifiableMap(loaded);
    }

    private static Wish wish(JsonObject o) {
        String name = o.has("name") ? o.get("name").getAsString() : "";
        String description = o.has("description") ? o.get("description").getAsString() : "";
        return switch (o.has("type") ? o.get("type").getAsString() : "") {
            case "tps" -> new TPSWish(name, description, o.get("amount").getAsInt());
            default -> null;
        };
    }
}
