package net.bravotec.shuruisutilities.tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Registry of every task definition, keyed by id, plus per-period reroll prices. Persists the whole
 * catalogue to {@code tasks.json} in the SU directory via {@link DataManager}. Boards refer to tasks
 * by id so edits take effect without touching any player's save.
 */
public final class TaskPool {

    public static class PoolData {
        public Map<String, TaskDef> tasks = new LinkedHashMap<>();
        // Keyed by TaskPeriod.key ("daily"/...) so this stays a flat gson-safe map of Long.
        public Map<String, Long> rerollCost = new LinkedHashMap<>();
        // Per-definition sync stamps use the id; reroll prices use the period key.
        public Map<String, Long> taskStamps = new LinkedHashMap<>();
        public Map<String, Long> rerollStamps = new LinkedHashMap<>();
    }

    private static final Map<String, TaskDef> TASKS = new LinkedHashMap<>();
    private static final Map<TaskPeriod, Long> REROLL_COST = new EnumMap<>(TaskPeriod.class);

    /**
     * Last-modified epoch-millis per task id. Drives newest-wins sync: the larger stamp wins when
     * both sides changed the same task. Persisted, and compared as raw epoch millis.
     */
    private static final Map<String, Long> STAMPS = new LinkedHashMap<>();

    /** Stamps for the per-period reroll prices, same newest-wins rules as the task definitions. */
    private static final Map<String, Long> REROLL_STAMPS = new LinkedHashMap<>();

    /** Default reroll prices when none has been set. */
    private static final long DEFAULT_DAILY_REROLL = 500L;
    private static final long DEFAULT_WEEKLY_REROLL = 2_500L;
    private static final long DEFAULT_MONTHLY_REROLL = 10_000L;

    private TaskPool() {}

    private static File saveFile() {
        return new File(ShuruisUtilities.getSUDirectory(), "tasks.json");
    }

    // -- persistence ----------------------------------------------------------

    public static void load() {
        // All four maps are cleared first, so entries removed from the file do not survive a
        // reload.
        TASKS.clear();
        REROLL_COST.clear();
        STAMPS.clear();
        REROLL_STAMPS.clear();
        PoolData data = DataManager.load(PoolData.class, saveFile());
        // Missing prices fall back to the defaults in rerollCost().
        if (data != null && data.rerollCost != null) {
            for (Map.Entry<String, Long> e : data.rerollCost.entrySet()) {
                if (e.getValue() == null) continue;
                // Negative stored prices are clamped to 0.
                REROLL_COST.put(TaskPeriod.byKey(e.getKey()), Math.max(0, e.getValue()));
            }
        }
        // Reroll-price stamps.
        if (data != null && data.rerollStamps != null) {
            for (Map.Entry<String, Long> e : data.rerollStamps.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) continue;
                REROLL_STAMPS.put(e.getKey(), e.getValue());
            }
        }
        if (data != null && data.tasks != null) {
            for (Map.Entry<String, TaskDef> e : data.tasks.entrySet()) {
                TaskDef def = e.getValue();
                if (def == null) continue;
                def.id = e.getKey(); // re-anchor id from the key
                // Each definition is normalised as it is loaded, just as put() and mergeState()
                // do.
                TASKS.put(def.id, def.normalise());
            }
        }
        // Load the stored stamps, then stamp any untracked definition with 0 so it reads as older
        // than any other edit.
        if (data != null && data.taskStamps != null) {
            for (Map.Entry<String, Long> e : data.taskStamps.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) continue;
                STAMPS.put(e.getKey(), e.getValue());
            }
        }
        for (String id : TASKS.keySet()) {
            STAMPS.putIfAbsent(id, 0L);
        }
        LoggingHandler.sulog.info("[Tasks] Loaded {} task definition(s).", TASKS.size());
    }

    public static void save() {
        PoolData data = new PoolData();
        // Both maps keep insertion order, so the file lists tasks in TASKS order.
        data.tasks.putAll(TASKS);
        // Persist the effective (default-filled) reroll price for every period.
        for (TaskPeriod p : TaskPeriod.values()) data.rerollCost.put(p.key, rerollCost(p));
        data.taskStamps.putAll(STAMPS);
        data.rerollStamps.putAll(REROLL_STAMPS);
        DataManager.save(data, saveFile());
    }

    // -- reroll prices --------------------------------------------------------

    public static long rerollCost(TaskPeriod period) {
        Long set = REROLL_COST.get(period);
        // A stored price, including 0, always overrides the default. At 0 a reroll is free.
        if (set != null) return set;
        return switch (period) {
            case DAILY -> DEFAULT_DAILY_REROLL;
            case WEEKLY -> DEFAULT_WEEKLY_REROLL;
            case MONTHLY -> DEFAULT_MONTHLY_REROLL;
        };
    }

    public static void setRerollCost(TaskPeriod period, long cost) {
        REROLL_COST.put(period, Math.max(0, cost));
        // Stamped with wall-clock time, so this price wins a later merge against any older stamp.
        REROLL_STAMPS.put(period.key, System.currentTimeMillis());
        save();
    }

    // -- queries --------------------------------------------------------------

    public static TaskDef get(String id) {
        return id == null ? null : TASKS.get(id);
    }

    public static Collection<TaskDef> all() {
        // The list is a copy. The TaskDef objects in it are shared with the pool.
        return new ArrayList<>(TASKS.values());
    }

    /** All tasks tagged for one period (regardless of weight). */
    public static List<TaskDef> forPeriod(TaskPeriod period) {
        List<TaskDef> out = new ArrayList<>();
        for (TaskDef d : TASKS.values()) if (d.period == period) out.add(d);
        return out;
    }

    // -- mutation -------------------------------------------------------------

    /** Adds or replaces a task definition and stamps its modification time for sync. */
    public static void put(TaskDef def) {
        if (def == null || def.id == null || def.id.isBlank()) return;
        TASKS.put(def.id, def.normalise());
        // Newest-wins compares these wall-clock stamps, so sides with skewed clocks can let an
        // older edit win.
        STAMPS.put(def.id, System.currentTimeMillis());
        save();
    }

    /** Removes a definition, stamping the deletion so an older copy cannot resurrect it. */
    public static boolean remove(String id) {
        if (id == null || TASKS.remove(id) == null) return false;
        // The stamp stays in STAMPS after removal. saveState sends it with no matching definition,
        // and mergeState reads that as a deletion.
        STAMPS.put(id, System.currentTimeMillis()); // tombstone
        save();
        return true;
    }

    // -- rolling --------------------------------------------------------------

    /**
     * Performs a weighted draw across all enabled tasks of {@code period}, excluding any id in
     * {@code exclude} (other slots the player already holds, so no two slots duplicate). Returns
     * null when nothing eligible can be rolled.
     */
    public static TaskDef roll(TaskPeriod period, Set<String> exclude, Random random) {
        List<TaskDef> candidates = new ArrayList<>();
        int total = 0;
        for (TaskDef d : TASKS.values()) {
            // A weight of 0 or less takes a task out of every roll.
            if (d.period != period || d.weight <= 0) continue;
            if (exclude != null && exclude.contains(d.id)) continue;
            candidates.add(d);
            total += d.weight;
        }
        if (candidates.isEmpty() || total <= 0) return null;
        // Each task's chance is proportional to its weight. Example: weights 1 and 3 give total 4,
        // pick 0 selects the first, and picks 1-3 select the second.
        int pick = random.nextInt(total);
        int acc = 0;
        for (TaskDef d : candidates) {
            acc += d.weight;
            if (pick < acc) return d;
        }
        return candidates.get(candidates.size() - 1); // unreachable safety
    }

    /** Number of rollable (enabled, weighted) tasks for a period. */
    public static int rollableCount(TaskPeriod period) {
        int n = 0;
        for (TaskDef d : TASKS.values()) if (d.period == period && d.weight > 0) n++;
        return n;
    }

    /** Every task definition id, as a copy. */
    public static java.util.Set<String> ids() {
        return new java.util.HashMap<>(TASKS).keySet();
    }

    // -- additive sync --------------------------------------------------------

    /**
     * Full pool snapshot: every definition (sorted by id) plus its stamp and the per-period reroll
     * prices with their stamps.
     */
    public static CompoundTag saveState() {
        CompoundTag root = new CompoundTag();

        ListTag entries = new ListTag();
        List<String> orderedIds = new ArrayList<>(TASKS.keySet());
        // Sorted by id so identical pools produce identical snapshots.
        Collections.sort(orderedIds);
        for (String id : orderedIds) {
            entries.add(TASKS.get(id).toNbt());
        }
        root.m_128365_("tasks", entries);

        CompoundTag stamps = new CompoundTag();
        for (Map.Entry<String, Long> e : STAMPS.entrySet()) {
            stamps.m_128356_(e.getKey(), e.getValue());
        }
        root.m_128365_("stamps", stamps);

        CompoundTag reroll = new CompoundTag();
        CompoundTag rerollStamps = new CompoundTag();
        for (TaskPeriod p : TaskPeriod.values()) {
            reroll.m_128356_(p.key, rerollCost(p));
            Long rs = REROLL_STAMPS.get(p.key);
            // A price with no stamp is still sent. The receiver only walks rerollStamps, so it
            // never adopts it.
            if (rs != null) rerollStamps.m_128356_(p.key, rs);
        }
        root.m_128365_("reroll", reroll);
        root.m_128365_("rerollStamps", rerollStamps);
        return root;
    }

    /**
     * Folds an incoming pool into the existing one, adopting only what is strictly newer per id and
     * period. With strict comparison, once two sides have converged every stamp ties and nothing
     * is adopted again. Persists on a real change only.
     *
     * @throws IllegalArgumentException if {@code tag} is null
     */
    public static void mergeState(CompoundTag tag) {
        if (tag == null) throw new IllegalArgumentException("null task pool state");

        // Parse the whole payload first: a bad entry throws and nothing has been touched yet.
        Map<String, TaskDef> incoming = new HashMap<>();
        ListTag entries = tag.m_128437_("tasks", 10);
        for (int i = 0; i < entries.size(); i++) {
            TaskDef def = TaskDef.fromNbt(entries.m_128728_(i));
            // Entries without an id are dropped rather than stored under a blank key.
            if (def.id == null || def.id.isBlank()) continue;
            incoming.put(def.id, def);
        }

        boolean changed = false;

        CompoundTag stamps = tag.m_128469_("stamps");
        // Driven by stamps, not by entries. A definition sent without a stamp is never adopted,
        // and a stamp without a definition deletes.
        for (String id : stamps.m_128431_()) {
            long stamp = stamps.m_128454_(id);
            // Ties keep ours. An id we have never seen compares against 0, so an incoming stamp of
            // 0 is never adopted.
            if (stamp <= STAMPS.getOrDefault(id, 0L)) continue; // not strictly newer: keep ours

            TaskDef def = incoming.get(id);
            if (def != null) {
                def.id = id; // re-anchor from the key, same rule as load()
                TASKS.put(id, def.normalise());
            } else {
                // Also records the stamp for ids we never held, so an older copy arriving later
                // cannot recreate the task.
                TASKS.remove(id); // tombstone: deleted on the other side
            }
            STAMPS.put(id, stamp);
            changed = true;
        }

        CompoundTag reroll = tag.m_128469_("reroll");
        CompoundTag rerollStamps = tag.m_128469_("rerollStamps");
        for (String key : rerollStamps.m_128431_()) {
            long stamp = rerollStamps.m_128454_(key);
            if (stamp <= REROLL_STAMPS.getOrDefault(key, 0L)) continue;
            REROLL_COST.put(TaskPeriod.byKey(key), Math.max(0, reroll.m_128454_(key)));
            REROLL_STAMPS.put(key, stamp);
            changed = true;
        }

        // Writes tasks.json only when something was adopted.
        if (changed) save();
    }

}
