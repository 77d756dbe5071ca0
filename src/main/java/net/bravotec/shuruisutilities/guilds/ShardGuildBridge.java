/*
 * Converts guilds to and from JSON with DataManager's Gson and passes them to the ShardGuilds
 * store: full saves and deletes, a power-only overlay done off-thread, bulk load and import, and
 * remote changes applied back into GuildManager. Most failures are logged and swallowed rather
 * than thrown.
 */
package net.bravotec.shuruisutilities.guilds;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.guilds.model.Guild;
import net.bravotec.shuruisutilities.shard.ShardExecutor;
import net.bravotec.shuruisutilities.shard.ShardGuilds;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/** Glue between GuildManager and the shard-shared guild store. */
public final class ShardGuildBridge {

    private ShardGuildBridge() {}

    /**
     * Mirrors ShardGuilds.active(); applyRemoteChanges ignores every change while this is false.
     */
    public static boolean shared() {
        return ShardGuilds.active();
    }

    /**
     * The whole guild is serialized; a failure is logged and not rethrown, so the caller carries
     * on.
     */
    static void save(Guild g) {
        try {
            ShardGuilds.save(g.id, DataManager.getGson().toJson(g));
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[Guilds] Could not share guild {}: {}", g.id, t.toString());
        }
    }

    /**
     * Unlike save, this has no catch, so exceptions reach the caller.
     */
    static void delete(String id) {
        ShardGuilds.delete(id);
    }

    /**
     * Power save, overlaying ONLY the power and name maps onto the shared record.
     * Runs off-thread and does nothing once {@code superseded} reports true.
     */
    static void savePowerOffThread(Guild g, BooleanSupplier superseded) {
        // The maps are copied on the calling thread, so the task works from a snapshot taken now
        // rather than from later edits to the guild.
        String id = g.id;
        Map<String, Double> power = new LinkedHashMap<>(g.memberPower);
        Map<String, String> names = new LinkedHashMap<>(g.memberNames);
        ShardExecutor.submit(() -> {
            // superseded is checked once, just before the merge starts; if it reports true, the
            // task does nothing.
            if (superseded.getAsBoolean()) return;
            ShardGuilds.mergeSave(id, current -> {
                try {
                    Guild shared = DataManager.getGson().fromJson(current, Guild.class);
                    // A missing or unreadable shared record yields null instead of a record built
                    // from the local guild.
                    if (shared == null) return null;
                    // putAll replaces only the keys present locally and keeps the rest. Example:
                    // shared {a:5, b:3} with local {a:7} gives {a:7, b:3}.
                    shared.memberPower.putAll(power);
                    shared.memberNames.putAll(names);
                    return DataManager.getGson().toJson(shared);
                } catch (Throwable t) {
                    LoggingHandler.sulog.error("[Guilds] Could not overlay power onto shared guild {}: {}", id, t.toString());
                    return null;
                }
            });
        });
    }

    static Map<String, Guild> loadAll() {
        Map<String, Guild> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : ShardGuilds.loadAll().entrySet()) {
            Guild g = parse(e.getValue());
            // Records that fail to parse or have no id are dropped, and the map is keyed by the
            // parsed id, not by the store key.
            if (g != null && g.id != null) out.put(g.id, g);
        }
        return out;
    }

    static void importLocal(Map<String, Guild> local) {
        Map<String, String> json = new LinkedHashMap<>();
        for (Guild g : local.values()) {
            // Null guilds and guilds without an id are skipped before import.
            if (g != null && g.id != null) json.put(g.id, DataManager.getGson().toJson(g));
        }
        ShardGuilds.importLocal(json);
    }

    private static Guild parse(String json) {
        try {
            return DataManager.getGson().fromJson(json, Guild.class);
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[Guilds] A shared guild could not be read: {}", t.toString());
            return null;
        }
    }

    /** Applies changes from other shards: a null body removes the guild, otherwise it is replaced. */
    public static void applyRemoteChanges(List<ShardGuilds.Change> changes) {
        if (!shared()) return;
        for (ShardGuilds.Change change : changes) {
            try {
                // A null body means the guild is forgotten locally; a failure on one change is
                // logged and the loop moves on to the next.
                if (change.json() == null) {
                    GuildManager.forgetLocally(change.id());
                } else {
                    Guild g = parse(change.json());
                    if (g != null && g.id != null) GuildManager.replaceLocally(g);
                }
            } catch (Throwable t) {
                LoggingHandler.sulog.error("[Guilds] Could not apply a change to {}: {}", change.id(), t.toString());
            }
        }
    }
}
