// Stand-in for DragonMineZ's registry of quests, read from the world's dragonminez/quests folder.
package com.dragonminez.common.quest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/** The quests by id: each .json file under the quests folder is one quest, named by its file. */
public final class QuestRegistry {

    private static volatile Map<String, JsonObject> quests = Map.of();

    private QuestRegistry() {}

    public static Map<String, JsonObject> getAllQuests() {
        return quests;
    }

    /** Reads every quest file under the folder (none when it does not exist). */
    public static void load(Path folder) throws IOException {
        Map<String, JsonObject> loaded = new TreeMap<>();
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.walk(folder)) {
                for (Path file : files.filter(p -> p.toString().endsWith(".json")).toList()) {
                    String name = file.getFileName().toString();
                    try (Reader in = Files.newBufferedReader(file)) {
                        loaded.put(name.substring(0, name.length() - ".json".length()), JsonParser.parseReader(in).getAsJsonObject());
                    }
                }
            }
        }
        quests = Collections.unmodifiableMap(loaded);
    }
}
