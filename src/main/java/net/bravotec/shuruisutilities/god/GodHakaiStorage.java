package net.bravotec.shuruisutilities.god;

import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.minecraft.server.MinecraftServer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Keeps the God Hakai cooldowns across restarts in {@code <SU dir>/god_hakai.json} (player UUID to ready-at millis). */
public final class GodHakaiStorage {

    private static GodHakaiStorage loaded;

    /** Player UUID to the wall-clock time their Hakai is ready again. */
    private Map<String, Long> readyAt = new HashMap<>();

    private GodHakaiStorage() {
    }

    private static File file() {
        return new File(ShuruisUtilities.getSUDirectory(), "god_hakai.json");
    }

    /** Loads the stored cooldowns into {@link GodHakai} the first time it is asked for. */
    public static synchronized GodHakaiStorage get(MinecraftServer server) {
        if (loaded == null) {
            GodHakaiStorage read = DataManager.load(GodHakaiStorage.class, file());
            loaded = read != null && read.readyAt != null ? read : new GodHakaiStorage();
            loaded.readyAt.forEach((id, at) -> GodHakai.restore(UUID.fromString(id), at));
        }
        return loaded;
    }

    public static synchronized void save(MinecraftServer server) {
        GodHakaiStorage store = get(server);
        store.readyAt = new HashMap<>();
        GodHakai.rows().forEach((id, at) -> store.readyAt.put(id.toString(), at));
        DataManager.save(store, file());
    }
}
