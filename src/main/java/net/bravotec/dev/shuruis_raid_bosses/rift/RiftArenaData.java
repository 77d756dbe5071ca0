package net.bravotec.dev.shuruis_raid_bosses.rift;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.mojang.logging.LogUtils;

import net.bravotec.dev.shuruis_raid_bosses.data.RaidData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * Which arena cell each Rift fights in, kept in {@code <world>/data/dmz_ragnarok_rift_arenas.json},
 * so a Rift comes back to the enclosure it built. Cells left because an older build stamped them
 * are retired and never handed out again.
 */
public final class RiftArenaData {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static RiftArenaData instance;
    private static MinecraftServer loadedFor;

    private final Path file;
    private Map<String, Integer> cells = new TreeMap<>();
    private Set<Integer> retired = new TreeSet<>();

    private RiftArenaData(Path file) {
        this.file = file;
    }

    public static RiftArenaData get(MinecraftServer server) {
        if (instance == null || loadedFor != server) {
            instance = new RiftArenaData(server.m_129843_(LevelResource.f_78182_).resolve("data").resolve("dmz_ragnarok_rift_arenas.json"));
            loadedFor = server;
            instance.load();
        }
        return instance;
    }

    /** The Rift's cell, assigning the lowest free one the first time; below 0 when every cell is taken. */
    public int cellFor(String riftId) {
        String key = riftId.toLowerCase(Locale.ROOT);
        Integer cell = cells.get(key);
        if (cell != null) return cell;
        int fresh = freeCell();
        if (fresh >= 0) {
            cells.put(key, fresh);
            save();
        }
        return fresh;
    }

    /** Retires {@code oldCell} and gives the Rift a free one instead; below 0 (and no change) when none is left. */
    public int reassignCell(String riftId, int oldCell) {
        retired.add(oldCell);
        int fresh = freeCell();
        if (fresh < 0) {
            retired.remove(oldCell);
            return -1;
        }
        cells.put(riftId.toLowerCase(Locale.ROOT), fresh);
        save();
        return fresh;
    }

    public void releaseCell(String riftId) {
        if (cells.remove(riftId.toLowerCase(Locale.ROOT)) != null) save();
    }

    private int freeCell() {
        for (int i = 0; i < RiftArenaSlots.CELL_COUNT; i++) {
            if (!cells.containsValue(i) && !retired.contains(i)) return i;
        }
        return -1;
    }

    private void load() {
        if (!Files.isRegularFile(file)) return;
        try (Reader in = Files.newBufferedReader(file)) {
            Saved saved = RaidData.GSON.fromJson(in, Saved.class);
            if (saved.cells != null) cells = new TreeMap<>(saved.cells);
            if (saved.retired != null) retired = new TreeSet<>(saved.retired);
        } catch (Exception e) {
            LOGGER.error("[Rift] could not read {}: {}", file, e.toString());
        }
    }

    private void save() {
        Saved saved = new Saved();
        saved.cells = cells;
        saved.retired = retired;
        try {
            Files.createDirectories(file.getParent());
            try (Writer out = Files.newBufferedWriter(file)) {
                RaidData.GSON.toJson(saved, out);
            }
        } catch (IOException e) {
            LOGGER.error("[Rift] could not write {}: {}", file, e.toString());
        }
    }

    /** The file's shape. */
    private static final class Saved {
        Map<String, Integer> cells;
        Set<Integer> retired;
    }
}
