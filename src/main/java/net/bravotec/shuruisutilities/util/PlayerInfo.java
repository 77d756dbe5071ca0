package net.bravotec.shuruisutilities.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.data.v2.DataManager;

/**
 * What the suite keeps about a player beyond the game's own data: the time they have played
 * (carried between shards, so it is the network total) and their named timeouts, such as a
 * tempban. One JSON file a player, kept in the SU data folder and never exchanged as a file.
 */
@Mod.EventBusSubscriber(modid = ShuruisUtilities.MODID)
public class PlayerInfo {

    private static final Map<UUID, PlayerInfo> CACHE = new ConcurrentHashMap<>();

    private UUID uuid;
    /** Play time saved so far, in milliseconds. */
    private long timePlayed;
    /** Timeout name to the moment it ends, in epoch milliseconds. */
    private Map<String, Long> timeouts = new HashMap<>();
    /** When the session on this server began; 0 while the player is not here. Not carried. */
    private transient long sessionStart;

    private PlayerInfo(UUID uuid) {
        this.uuid = uuid;
    }

    /** The player's record, or null when they have none. */
    public static PlayerInfo get(UUID uuid) {
        PlayerInfo cached = CACHE.get(uuid);
        if (cached != null) return cached;
        PlayerInfo loaded = DataManager.load(PlayerInfo.class, file(uuid));
        if (loaded == null) return null;
        loaded.uuid = uuid;
        if (loaded.timeouts == null) loaded.timeouts = new HashMap<>();
        CACHE.put(uuid, loaded);
        return loaded;
    }

    public static boolean exists(UUID uuid) {
        return CACHE.containsKey(uuid) || file(uuid).isFile();
    }

    /** Drops the cached record of a player who is not here; the file stays. */
    public static void discard(UUID uuid) {
        PlayerInfo info = CACHE.get(uuid);
        if (info != null && info.sessionStart == 0) CACHE.remove(uuid);
    }

    /**
     * Takes the record another shard carried with the player in place of this server's copy. A
     * session already running here goes on from the carried total.
     */
    public static void adopt(UUID uuid, String json) {
        PlayerInfo carried = DataManager.getGson().fromJson(json, PlayerInfo.class);
        if (carried == null) return;
        carried.uuid = uuid;
        if (carried.timeouts == null) carried.timeouts = new HashMap<>();
        PlayerInfo here = CACHE.get(uuid);
        carried.sessionStart = here != null ? here.sessionStart : 0;
        CACHE.put(uuid, carried);
        carried.save();
    }

    /** Milliseconds played: the saved total plus the session running here. */
    public long getTimePlayed() {
        return timePlayed + (sessionStart > 0 ? System.currentTimeMillis() - sessionStart : 0);
    }

    /** Milliseconds left on a named timeout; 0 when it has run out or was never set. */
    public long getRemainingTimeout(String name) {
        Long end = timeouts.get(name);
        return end == null ? 0L : Math.max(0L, end - System.currentTimeMillis());
    }

    public void removeTimeout(String name) {
        if (timeouts.remove(name) != null) save();
    }

    /** The record as another shard adopts it, with the session so far counted in. */
    public String toTransferJson() {
        PlayerInfo copy = new PlayerInfo(uuid);
        copy.timePlayed = getTimePlayed();
        copy.timeouts = new HashMap<>(timeouts);
        return DataManager.getGson().toJson(copy);
    }

    private void save() {
        DataManager.save(this, file(uuid));
    }

    /** Folds the session so far into the saved total. */
    private void endSession(long now) {
        if (sessionStart > 0) timePlayed += now - sessionStart;
        sessionStart = 0;
    }

    private static File file(UUID uuid) {
        return new File(new File(ShuruisUtilities.getSUDataRoot(), "playerinfo"), uuid + ".json");
    }

    // ---- sessions ------------------------------------------------------------

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        UUID id = event.getEntity().m_20148_();
        PlayerInfo info = get(id);
        if (info == null) {
            info = new PlayerInfo(id);
            CACHE.put(id, info);
        }
        info.sessionStart = System.currentTimeMillis();
        info.save();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        PlayerInfo info = CACHE.remove(event.getEntity().m_20148_());
        if (info == null) return;
        info.endSession(System.currentTimeMillis());
        info.save();
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        long now = System.currentTimeMillis();
        for (PlayerInfo info : CACHE.values()) {
            if (info.sessionStart == 0) continue;
            info.endSession(now);
            info.save();
        }
        CACHE.clear();
    }
}
