package net.bravotec.dev.shuruis_dmz_dungeons.dungeon;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks, per dungeon-floor boss, how much damage each player has done.
 *
 * Keyed by the boss entity's UUID; server-side and in-memory only.
 */
public final class DungeonBossDamage {

    private DungeonBossDamage() {}

    /** boss UUID → (player UUID → total damage dealt). */
    private static final Map<UUID, Map<UUID, Double>> DAMAGE = new ConcurrentHashMap<>();
    /** boss UUID → the floor it guards. */
    private static final Map<UUID, Integer> BOSS_FLOOR = new ConcurrentHashMap<>();

    /** Start a fresh tally for a newly-spawned boss on {@code floorNumber}. */
    public static void register(UUID bossId, int floorNumber) {
        // A null id is ignored, so such a boss is never tracked and isBoss stays false for it.
        if (bossId == null) return;
        // put replaces any earlier entry, so re-registering the same boss starts its tally again
        // from zero.
        DAMAGE.put(bossId, new ConcurrentHashMap<>());
        BOSS_FLOOR.put(bossId, floorNumber);
    }

    /** True once {@code bossId} has been registered as a floor boss. */
    public static boolean isBoss(UUID bossId) {
        return bossId != null && BOSS_FLOOR.containsKey(bossId);
    }

    /** Credit {@code player} with {@code amount} damage against {@code bossId}. No-op for unregistered bosses. */
    public static void record(UUID bossId, UUID player, double amount) {
        // Zero and negative hits are dropped, so a tally only ever grows.
        if (amount <= 0.0) return;
        Map<UUID, Double> map = DAMAGE.get(bossId);
        // merge adds atomically per player on the concurrent map. For example, hits of 4.0 and 6.5
        // leave 10.5.
        if (map != null) map.merge(player, amount, Double::sum);
    }

    /** The (player → damage) map for {@code bossId}; empty if unknown. This is the live map, not a copy. */
    public static Map<UUID, Double> snapshot(UUID bossId) {
        return DAMAGE.getOrDefault(bossId, Map.of());
    }

    /** Drop a boss's tally and floor. */
    public static void clear(UUID bossId) {
        // Both maps are cleared together so that isBoss and the tally agree afterwards.
        DAMAGE.remove(bossId);
        BOSS_FLOOR.remove(bossId);
    }
}
