package net.bravotec.dev.shuruis_raid_bosses.raid;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** The server's running raid fights, by key; ad-hoc ones are those a Rift run opens for itself. */
public final class RaidManager {

    /** Null before init() and after clear(). */
    private static RaidManager instance;

    private final Map<String, RaidInstance> adHoc = new LinkedHashMap<>();

    private RaidManager() {}

    public static void init(MinecraftServer server) { instance = new RaidManager(); }

    /** Abandons every fight still running and forgets the instance. */
    public static void clear() {
        if (instance != null) {
            for (RaidInstance run : instance.adHoc.values().toArray(new RaidInstance[0])) run.abandon();
        }
        instance = null;
    }

    public static RaidManager get() { return instance; }

    /** False when the key is already taken. */
    public boolean registerAdHoc(String key, RaidInstance run) {
        if (adHoc.containsKey(key)) return false;
        adHoc.put(key, run);
        return true;
    }

    public void unregisterAdHoc(String key) {
        adHoc.remove(key);
    }

    public boolean isInAnyRaid(UUID playerId) {
        for (RaidInstance run : adHoc.values()) if (run.isParticipant(playerId)) return true;
        return false;
    }

    public void tick() {
        // A copy: an outcome may unregister its own instance.
        for (RaidInstance run : adHoc.values().toArray(new RaidInstance[0])) run.tick();
    }
}
