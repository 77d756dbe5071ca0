// Stand-in for the host's user list kept in a JSON file in the game directory.
package net.minecraft.server.players;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class StoredUserList<K, V extends StoredUserEntry<K>> {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final File file;
    private final Map<String, V> map = new LinkedHashMap<>();

    protected StoredUserList(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /** The map key of a user. */
    protected abstract String getKeyForUser(K user);

    /** Reads one entry from its JSON object; null for an entry that cannot be read. */
    @Nullable
    protected abstract V createEntry(JsonObject json);

    /** m_11381_: add, replacing an entry for the same user, and saves. */
    public void m_11381_(V entry) {
        map.put(getKeyForUser(entry.getUser()), entry);
        saveQuietly();
    }

    /** m_11388_: get, null when absent or run out. */
    @Nullable
    public V m_11388_(K user) {
        removeExpired();
        return map.get(getKeyForUser(user));
    }

    /** m_11393_: remove, and saves. */
    public void m_11393_(K user) {
        map.remove(getKeyForUser(user));
        saveQuietly();
    }

    /** Whether a user is in the list. */
    protected boolean contains(K user) {
        return m_11388_(user) != null;
    }

    private void removeExpired() {
        map.values().removeIf(StoredUserEntry::hasExpired);
    }

    /** m_11398_: save. */
    public void m_11398_() throws IOException {
        JsonArray array = new JsonArray();
        for (V v : map.values()) {
            JsonObject o = new JsonObject();
            v.serialize(o);
            array.add(o);
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            GSON.toJson(array, w);
        }
    }

    private void saveQuietly() {
        try {
            m_11398_();
        } catch (IOException e) {
            System.err.println("Could not save " + file + ": " + e);
        }
    }

    /** m_11399_: load, replacing the entries with the file's; a missing file is an empty list. */
    public void m_11399_() throws IOException {
        if (!file.exists()) return;
        List<V> read = new ArrayList<>();
        try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(r);
            if (root != null && root.isJsonArray()) {
                for (JsonElement e : root.getAsJsonArray()) {
                    if (!e.isJsonObject()) continue;
                    V v = createEntry(e.getAsJsonObject());
                    if (v != null && v.getUser() != null) read.add(v);
                }
            }
        }
        map.clear();
        for (V v : read) map.put(getKeyForUser(v.getUser()), v);
    }
}
