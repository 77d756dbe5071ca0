package net.bravotec.shuruisutilities.data.v2;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * The SU half's JSON storage. The static methods read and write one file with the shared Gson;
 * the instance is the typed store, one file a record at
 * {@code <SU data root>/json/<Type>/<key>.json}, where Type is the record class's simple name.
 */
public class DataManager {

    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    private static final DataManager INSTANCE = new DataManager();

    private static final String EXTENSION = ".json";

    public static Gson getGson() {
        return GSON;
    }

    public static DataManager getInstance() {
        return INSTANCE;
    }

    /** The file read as a T, or null when it is missing or cannot be read. */
    public static <T> T load(Class<T> type, File file) {
        if (file == null || !file.isFile()) return null;
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return GSON.fromJson(in, type);
        } catch (Exception e) {
            LoggingHandler.sulog.error("[data] Could not read {}: {}", file, e.toString());
            return null;
        }
    }

    /**
     * Writes the object to the file. It is written to a temporary file first and moved into place,
     * so a crash mid-write leaves the old file whole.
     */
    public static void save(Object src, File file) {
        Path target = file.toPath();
        try {
            Path parent = target.toAbsolutePath().getParent();
            if (parent != null) Files.createDirectories(parent);
            Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
            try (Writer out = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(src, out);
            }
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            LoggingHandler.sulog.error("[data] Could not write {}: {}", file, e.toString());
        }
    }

    // ---- typed store -------------------------------------------------------

    /** Every stored record of a type, keyed by file name without its extension, in key order. */
    public <T> Map<String, T> loadAll(Class<T> type) {
        Map<String, T> out = new TreeMap<>();
        File[] files = folder(type).listFiles((dir, name) -> name.endsWith(EXTENSION));
        if (files == null) return out;
        for (File f : files) {
            T value = load(type, f);
            if (value != null) out.put(f.getName().substring(0, f.getName().length() - EXTENSION.length()), value);
        }
        return out;
    }

    public void save(Object src, String key) {
        save(src, file(src.getClass(), key));
    }

    public void delete(Class<?> type, String key) {
        try {
            Files.deleteIfExists(file(type, key).toPath());
        } catch (IOException e) {
            LoggingHandler.sulog.error("[data] Could not delete {} {}: {}", type.getSimpleName(), key, e.toString());
        }
    }

    private static File folder(Class<?> type) {
        return new File(new File(ShuruisUtilities.getSUDataRoot(), "json"), type.getSimpleName());
    }

    private static File file(Class<?> type, String key) {
        return new File(folder(type), key + EXTENSION);
    }
}
