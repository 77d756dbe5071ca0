// Stand-in for the host's name/UUID cache of profiles seen on this server, kept in usercache.json.
package net.minecraft.server.players;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import net.minecraft.core.UUIDUtil;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class GameProfileCache {
    private final File file;
    private final Map<String, GameProfile> byName = new LinkedHashMap<>();
    private final Map<UUID, GameProfile> byId = new LinkedHashMap<>();

    public GameProfileCache(File file) {
        this.file = file;
        load();
    }

    /** m_11061_: add. */
    public synchronized void m_11061_(GameProfile profile) {
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
        byId.put(profile.getId(), profile);
        save();
    }

    /**
     * m_10996_: get by name. An offline-mode server knows every name: one not seen yet gets its offline UUID.
     */
    public synchronized Optional<GameProfile> m_10996_(String name) {
        GameProfile p = byName.get(name.toLowerCase(Locale.ROOT));
        // Unlike the game's cache, a name not yet cached is not added here; the game stores the
        // profile it finds.
        return Optional.of(p != null ? p : new GameProfile(UUIDUtil.m_235879_(name), name));
    }

    /** m_11002_: get by UUID, only profiles seen on this server. */
    public synchronized Optional<GameProfile> m_11002_(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }

    private void load() {
        if (!file.exists()) return;
        try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(r);
            if (!root.isJsonArray()) return;
            for (JsonElement e : root.getAsJsonArray()) {
                GameProfile p = ProfileJson.read(e.getAsJsonObject());
                if (p == null) continue;
                byName.put(p.getName().toLowerCase(Locale.ROOT), p);
                byId.put(p.getId(), p);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Could not read " + file + ": " + e);
        }
    }

    private void save() {
        JsonArray array = new JsonArray();
        for (GameProfile p : byId.values()) {
            JsonObject o = new JsonObject();
            // Only uuid and name are written, without the expiry date the game's usercache.json
            // keeps for each entry.
            ProfileJson.write(p, o);
            array.add(o);
        }
        try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Gson().toJson(array, w);
        } catch (IOException e) {
            System.err.println("Could not save " + file + ": " + e);
        }
    }
}
