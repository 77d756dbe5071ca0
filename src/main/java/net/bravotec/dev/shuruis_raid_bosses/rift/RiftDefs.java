/*
 * Keeps one RiftDefs per server in a static cache and reloads it from the world's data file
 * whenever get sees a different server. Every putDef, and every removeDef that finds its id,
 * rewrites the whole file. When the file cannot be parsed, load keeps a .bad copy, so the next
 * save does not silently overwrite the admin's text. runnable and resolveRaid join these
 * definitions with RaidData to find which Rifts can run.
 */
package net.bravotec.dev.shuruis_raid_bosses.rift;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import net.bravotec.dev.shuruis_raid_bosses.data.RaidData;
import net.bravotec.dev.shuruis_raid_bosses.raid.RaidBossDef;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * The server's Rift definitions, kept in {@code <world>/data/dmz_ragnarok_rifts.json} and written
 * on each change. Ids are keyed lower-cased, so a lookup ignores case.
 */
public final class RiftDefs {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static RiftDefs instance;
    /**
     * Compared by identity, so a different server object loads its own world's file.
     */
    private static MinecraftServer loadedFor;

    private final Path file;
    /**
     * The TreeMap is keyed by lower-cased id, so the saved JSON lists Rifts in key order.
     */
    private final Map<String, RiftDef> defs = new TreeMap<>();

    private RiftDefs(Path file) {
        this.file = file;
    }

    public static RiftDefs get(MinecraftServer server) {
        if (instance == null || loadedFor != server) {
            instance = new RiftDefs(server.m_129843_(LevelResource.f_78182_).resolve("data").resolve("dmz_ragnarok_rifts.json"));
            loadedFor = server;
            // load runs after the cache is set, so a failed read still leaves this instance cached
            // and the file is not read again until the server changes.
            instance.load();
        }
        return instance;
    }

    private void load() {
        // A missing file is not an error: the server starts with no Rifts.
        if (!Files.isRegularFile(file)) return;
        try (Reader in = Files.newBufferedReader(file)) {
            JsonObject root = RaidData.GSON.fromJson(in, JsonObject.class);
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                // Each value is parsed on its own, so its JSON key can stand in for a missing id.
                RiftDef def = RaidData.GSON.fromJson(e.getValue(), RiftDef.class);
                // Gson can build a RiftDef, which has no no-argument constructor, without running
                // its field initialisers, so these fields are filled in here because later code
                // calls methods on them.
                if (def.id == null) def.id = e.getKey();
                if (def.regions == null) def.regions = new ArrayList<>();
                if (def.raidId == null) def.raidId = "";
                // The key comes from the stored id, not the JSON key, and a later entry with the
                // same lower-cased id replaces an earlier one.
                defs.put(def.id.toLowerCase(Locale.ROOT), def);
            }
        } catch (Exception e) {
            LOGGER.error("[Rift] could not read {}: {}", file, e.toString());
            // The backup replaces any older .bad file, and defs keeps whatever entries were read
            // before the failure.
            Path backup = file.resolveSibling(file.getFileName() + ".bad");
            try {
                Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING);
                LOGGER.error("[Rift] kept a copy of the unreadable file at {}", backup);
            } catch (IOException io) {
                LOGGER.error("[Rift] could not copy {}: {}", file, io.toString());
            }
        }
    }

    private void save() {
        try {
            Files.createDirectories(file.getParent());
            try (Writer out = Files.newBufferedWriter(file)) {
                RaidData.GSON.toJson(defs, out);
            }
        } catch (IOException e) {
            LOGGER.error("[Rift] could not write {}: {}", file, e.toString());
        }
    }

    public Map<String, RiftDef> allDefs() {
        // A read-only view of the live map: it shows later puts and removes, and edits to a
        // RiftDef are not saved until putDef.
        return Collections.unmodifiableMap(defs);
    }

    public RiftDef getDef(String id) {
        // A null id gives null rather than an exception.
        return id == null ? null : defs.get(id.toLowerCase(Locale.ROOT));
    }

    public void putDef(RiftDef def) {
        defs.put(def.id.toLowerCase(Locale.ROOT), def);
        save();
    }

    public void removeDef(String id) {
        // The file is written only when something was removed.
        if (id != null && defs.remove(id.toLowerCase(Locale.ROOT)) != null) save();
    }

    /** Enabled Rifts whose raid resolves. */
    public Iterable<RiftDef> runnable(MinecraftServer server) {
        RaidData raids = RaidData.get(server);
        List<RiftDef> out = new ArrayList<>();
        // Checked against the current RaidData on each call, so a Rift whose raid was deleted
        // drops out without being edited.
        for (RiftDef def : defs.values()) if (def.enabled && resolveRaid(def, raids) != null) out.add(def);
        return out;
    }

    /** The Rift's own encounter, else its raid; null for a null Rift or a raid that is gone. */
    public static RaidBossDef resolveRaid(RiftDef def, RaidData raids) {
        if (def == null) return null;
        // The Rift's own encounter wins even when raidId is also set.
        if (def.encounter != null) return def.encounter;
        if (def.raidId == null || def.raidId.isBlank()) return null;
        // Raid ids are matched lower-cased too: a raidId of "Boss_One" looks up "boss_one".
        return raids.getDef(def.raidId.toLowerCase(Locale.ROOT));
    }
}
