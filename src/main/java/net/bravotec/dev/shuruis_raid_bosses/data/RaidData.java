/*
 * Reads every .json file in the raids config folder into a sorted map of RaidBossDef. A file
 * without an id takes it from its file name, and a def without a name takes its id. get() keeps
 * one instance and loads again only when it is called with a different server object, so file
 * edits are not seen until then. Files are read in sorted path order, so if two ids lower-case to
 * the same key, the later file's def replaces the earlier one. A file that cannot be read or
 * parsed is logged and skipped, and the rest still load.
 */
package net.bravotec.dev.shuruis_raid_bosses.data;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import net.bravotec.dev.shuruis_raid_bosses.raid.RaidBossDef;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * The server's raid definitions: one JSON file each in {@code config/dmz_ragnarok/raids/<id>.json},
 * keyed by the lower-cased id (the file name when the file names none). Read once per server.
 */
public final class RaidData {

    private static final Logger LOGGER = LogUtils.getLogger();
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static RaidData instance;
    private static MinecraftServer loadedFor;

    private final Map<String, RaidBossDef> defs = new TreeMap<>();

    public static RaidData get(MinecraftServer server) {
        // The server is compared by reference: a new server object, such as one for another world,
        // gets a fresh load.
        if (instance == null || loadedFor != server) {
            instance = new RaidData();
            loadedFor = server;
            instance.load(FMLPaths.CONFIGDIR.get().resolve("dmz_ragnarok").resolve("raids"));
        }
        return instance;
    }

    private void load(Path dir) {
        // A missing folder leaves the map empty rather than raising an error.
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".json")).sorted()::iterator) {
                try (Reader in = Files.newBufferedReader(file)) {
                    RaidBossDef def = RaidBossDef.load(GSON.fromJson(in, JsonObject.class));
                    String name = file.getFileName().toString();
                    // For "Boss.json" the id becomes "Boss"; the 5 is the length of ".json", which
                    // the filter above guarantees is there.
                    if (def.id == null || def.id.isBlank()) def.id = name.substring(0, name.length() - 5);
                    if (def.name == null) def.name = def.id;
                    // Keys are lower-cased, so "Boss" and "boss" become the same entry.
                    defs.put(def.id.toLowerCase(Locale.ROOT), def);
                } catch (Exception e) {
                    LOGGER.error("[Raid] could not read raid file {}: {}", file, e.toString());
                }
            }
        } catch (IOException e) {
            LOGGER.error("[Raid] could not list {}: {}", dir, e.toString());
        }
    }

    public Map<String, RaidBossDef> allDefs() {
        // Callers get a read-only view of the live map; they cannot change it through this view.
        return Collections.unmodifiableMap(defs);
    }

    /** @param id the lower-cased raid id */
    public RaidBossDef getDef(String id) {
        // The lookup is exact, so "Boss" finds nothing; the id must already be lower-cased, as the
        // keys are.
        return id == null ? null : defs.get(id);
    }
}
