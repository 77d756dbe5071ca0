package net.bravotec.dev.sdu.modules;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * The one switchboard: a plain-text file of "key = true" an operator can read and edit.
 *
 * <p>{@link #on(String)} fails open: if anything goes wrong while checking a key, the module runs.
 */
public final class SuiteModules {

    private SuiteModules() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String FOLDER = "dmz_ragnarok";
    private static final String FILE = "modules.cfg";

    /** Current value of every key seen so far, keyed case-insensitively. */
    private static final Map<String, Boolean> VALUES = new ConcurrentHashMap<>();
    /** Keys seen in the file but not declared by this build. Kept and rewritten so an operator's setting for a
     * feature from another version is not lost by a save. */
    private static final Map<String, Boolean> UNKNOWN = new ConcurrentHashMap<>();
    /** The original spelling of each key, so the file is written back with the case the operator used. */
    private static final Map<String, String> SPELLING = new ConcurrentHashMap<>();

    private static volatile boolean loaded = false;
    /** Set while the first load runs, under the class lock, so a reentrant call on that thread returns early. */
    private static boolean loading = false;
    /** Set when the file had to be written fresh (first run, or a key was missing), so the defaults get persisted. */
    private static volatile boolean dirty = false;

    /**
     * Whether a key is on. A key is on only if EVERY dot-separated prefix of it is on, so {@code Space} off kills
     * {@code Space.Travel} and anything further under it, and nobody has to write a line per branch.
     *
     * <p>Fails open to true: a null or empty key, or an exception anywhere, means the module runs.
     */
    public static boolean on(String key) {
        // A null or empty key fails open rather than throwing.
        if (key == null || key.isEmpty()) return true;
        try {
            ensureLoaded();
            int from = 0;
            while (true) {
                // For "Space.Travel.X" the checks run on "Space", then "Space.Travel", then
                // "Space.Travel.X". The first one that is off ends the walk with false.
                int dot = key.indexOf('.', from);
                String segment = dot < 0 ? key : key.substring(0, dot);
                if (!self(segment)) return false;
                if (dot < 0) return true;
                from = dot + 1;
            }
        } catch (Throwable ignored) {
            return true;
        }
    }

    /** {@link #on} for the side the code is running on, so a client-only module is not consulted on the server. */
    public static boolean onHere(boolean clientSide, String key) {
        return clientSide ? ClientModules.on(key) : on(key);
    }

    /** Whether exactly this one key is on, ignoring its parents. Rarely what you want; see {@link #on}. */
    public static boolean self(String key) {
        String k = norm(key);
        // Lookups use the lowercased key, so "SPACE" and "space" share one switch.
        Boolean v = VALUES.get(k);
        if (v != null) return v;

        // Not seen yet: take the catalogue default and remember it, so the file lists every real key.
        boolean def = ModuleCatalog.defaultFor(key);
        // A key that is neither declared nor in the file gets a value in memory but is never
        // written out. save walks only the catalogue and UNKNOWN.
        VALUES.put(k, def);
        SPELLING.put(k, key);
        // Only seedAndSave reads dirty, and only once at startup. A key first seen later is
        // persisted by the next set, which saves regardless.
        dirty = true;
        return def;
    }

    /**
     * Every known key with its own switch value, for the listing command. Keys this build declares come first in
     * catalogue order; anything in the file it does not recognise follows, sorted.
     */
    public static Map<String, Boolean> snapshot() {
        ensureLoaded();
        Map<String, Boolean> out = new LinkedHashMap<>();
        for (ModuleCatalog.Entry e : ModuleCatalog.entries()) {
            out.put(e.key(), self(e.key()));
        }
        Map<String, Boolean> extras = new TreeMap<>(UNKNOWN);
        for (Map.Entry<String, Boolean> e : extras.entrySet()) {
            // putIfAbsent stops a file-only key from overwriting a declared one. The operator's
            // spelling is shown in place of the lowercased map key.
            out.putIfAbsent(SPELLING.getOrDefault(e.getKey(), e.getKey()), e.getValue());
        }
        return out;
    }

    /**
     * Set a key and persist it.
     *
     * @return true if the value changed, false if it was already that value.
     */
    public static boolean set(String key, boolean value) {
        ensureLoaded();
        String k = norm(key);
        Boolean old = VALUES.get(k);
        // A key not yet in VALUES always counts as a change, even if the value matches its
        // default.
        if (old != null && old == value) return false;
        VALUES.put(k, value);
        SPELLING.putIfAbsent(k, key);
        // UNKNOWN is updated only for keys already in it, so a declared key never lands in the
        // unrecognised section.
        if (UNKNOWN.containsKey(k)) UNKNOWN.put(k, value);
        save();
        return true;
    }

    /** True if the key is declared by this build or was seen in the file. */
    public static boolean known(String key) {
        ensureLoaded();
        return ModuleCatalog.isDeclared(key) || UNKNOWN.containsKey(norm(key));
    }

    // -----------------------------------------------------------------------------------------------------------------
    // file I/O
    // -----------------------------------------------------------------------------------------------------------------

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(FOLDER).resolve(FILE);
    }

    /** Load the file exactly once, then write back the default file if it was missing or short a key. */
    private static void ensureLoaded() {
        if (loaded) return;
        synchronized (SuiteModules.class) {
            if (loaded || loading) return;
            // loaded is set only after loading, so other threads wait here for the values, and a
            // failed load is not retried. A reentrant call on this thread returns early instead of
            // recursing.
            loading = true;
            boolean read = false;
            try {
                load();
                read = true;
            } catch (Throwable t) {
                LOGGER.warn("[modules] could not read {}; every module stays enabled for this run.", file(), t);
            }
            // The defaults are seeded and written only after a successful read, so a file that could
            // not be read is not overwritten.
            if (read) {
                try {
                    seedAndSave();
                } catch (Throwable t) {
                    LOGGER.warn("[modules] could not write {}; running from defaults.", file(), t);
                }
            }
            loaded = true;
        }
    }

    private static void load() throws IOException {
        Path path = file();
        if (!Files.isRegularFile(path)) {
            // First run: seed every declared default in memory and persist the documented file.
            dirty = true;
            return;
        }
        for (String raw : Files.readAllLines(path, StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) continue;
            int eq = line.indexOf('=');
            // This skips lines with no '=' and lines that start with '='.
            if (eq <= 0) continue;
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if (key.isEmpty()) continue;
            // Anything that is not explicitly "off" is on.
            boolean on = !"false".equalsIgnoreCase(value) && !"0".equals(value) && !"off".equalsIgnoreCase(value);
            String k = norm(key);
            VALUES.put(k, on);
            // On duplicate lines the last value wins, but the first spelling is kept.
            SPELLING.putIfAbsent(k, key);
            if (!ModuleCatalog.isDeclared(key)) UNKNOWN.put(k, on);
        }
    }

    /** Materialise every declared default and persist only if the file was missing or incomplete. */
    private static void seedAndSave() {
        for (ModuleCatalog.Entry e : ModuleCatalog.entries()) {
            // This sets dirty only for catalogue keys absent from the file. A complete file is
            // therefore not rewritten on startup.
            self(e.key()); // populates VALUES, sets dirty when first seen
        }
        if (dirty) save();
    }

    /**
     * Persist the whole switchboard as a documented file. Synchronized because it rewrites everything every time.
     */
    private static synchronized void save() {
        Path path = file();
        StringBuilder out = new StringBuilder();
        out.append("# DMZ Ragnarok module switchboard.\n");
        out.append("#\n");
        out.append("# Every module of the suite, and the named features inside each one. Set a key to false and that\n");
        out.append("# feature does not run: its commands are never registered, its handlers never go on the event bus,\n");
        out.append("# and its entries are hidden from the in-game screens.\n");
        out.append("#\n");
        out.append("# A parent switches off everything under it. Space = false takes Space.Travel and the rest with it,\n");
        out.append("# whatever those say, so you never have to switch a subtree off one line at a time.\n");
        out.append("#\n");
        out.append("# Changes take effect on the next server start. Nothing here can unlock content a server key does\n");
        out.append("# not cover: this decides what you WANT to run, the key decides what you MAY run, and a feature\n");
        out.append("# needs both.\n");
        String group = null;
        for (ModuleCatalog.Entry e : ModuleCatalog.entries()) {
            // group starts as null, so the first entry always gets a header. Entries of one group
            // must be contiguous in the catalogue, or the header is repeated.
            if (!e.group().equals(group)) {
                group = e.group();
                out.append("\n# ------------------------------------------------------------\n");
                out.append("# ").append(group).append('\n');
                out.append("# ------------------------------------------------------------\n");
            }
            if (!e.description().isEmpty()) {
                out.append("\n# ").append(e.description()).append('\n');
            }
            out.append(e.key()).append(" = ").append(self(e.key())).append('\n');
        }
        if (!UNKNOWN.isEmpty()) {
            out.append("\n# ------------------------------------------------------------\n");
            out.append("# Keys this build does not recognise. Kept rather than deleted: they are almost always a\n");
            out.append("# feature from a newer or older version, and silently dropping them would lose the setting.\n");
            out.append("# ------------------------------------------------------------\n");
            List<String> keys = new ArrayList<>(UNKNOWN.keySet());
            // null sorts in natural order, which here is the lowercased key.
            keys.sort(null);
            for (String k : keys) {
                out.append(SPELLING.getOrDefault(k, k)).append(" = ").append(UNKNOWN.get(k)).append('\n');
            }
        }
        try {
            Files.createDirectories(path.getParent());
            // Files.write truncates and replaces the whole file, so every save rewrites every
            // line.
            Files.write(path, out.toString().getBytes(StandardCharsets.UTF_8));
            // dirty is cleared only after a successful write.
            dirty = false;
        } catch (IOException e) {
            LOGGER.warn("[modules] could not write {}: {}", path, e.toString());
        }
    }

    private static String norm(String key) {
        // Locale.ROOT keeps lowercasing the same under every default locale; a Turkish locale, for
        // example, would map 'I' to a dotless 'ı'.
        return key.toLowerCase(Locale.ROOT);
    }
}
