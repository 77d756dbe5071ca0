package net.bravotec.shuruisutilities.staff;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.shard.ShardStaffTaskEvents;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Storage + lifecycle for staff tasks. Persists to staff_tasks.json in the SU directory
 * (delta-synced via per-task stamps), and owns the accept/complete/approve/deny transitions so
 * the command and the GUI share one set of rules.
 */
public final class StaffTaskManager {
    private StaffTaskManager() {}

    public static class TaskData {
        public List<StaffTask> tasks = new ArrayList<>();
        // Delta-sync stamps keyed by task id; a deleted task keeps its stamp so the delete
        // reaches every replica instead of the row being resurrected.
        public Map<String, Long> stamps = new TreeMap<>();
    }

    private static TaskData data = new TaskData();

    /** Stamp a task as changed "now" for the delta-sync merge. */
    private static void stamp(String id) {
        // A null id is ignored, leaving that task out of the delta-sync.
        if (id != null) { data.stamps.put(id, System.currentTimeMillis()); }
    }

    private static File file() {
        return new File(ShuruisUtilities.getSUDirectory(), "staff_tasks.json");
    }

    public static void load() {
        TaskData loaded = DataManager.load(TaskData.class, file());
        // When load gives nothing usable, the board resets to empty and is written straight back.
        if (loaded != null && loaded.tasks != null) { data = loaded; }
        else { data = new TaskData(); save(); }
        if (data.stamps == null) { data.stamps = new TreeMap<>(); }
        // Tasks persisted before stamps existed: stamp them as the oldest possible change.
        for (StaffTask t : data.tasks) {
            // mergeState only takes strictly newer stamps, so any peer change to these tasks wins
            // over 0.
            if (t.id != null) { data.stamps.putIfAbsent(t.id, 0L); }
        }
        LoggingHandler.sulog.info("[Staff] Loaded {} staff task(s)", data.tasks.size());
    }

    public static void save() { DataManager.save(data, file()); }

    public static List<StaffTask> all() { return new ArrayList<>(data.tasks); }

    public static StaffTask byId(String id) {
        if (id == null) { return null; }
        for (StaffTask t : data.tasks) { if (t.id.equals(id)) { return t; } }
        return null;
    }

    /** First 8 chars of the id - the short handle shown to players. */
    public static String shortId(StaffTask task) {
        // Ids shorter than 8 chars get an empty handle, which byShortId never resolves.
        return task == null || task.id.length() < 8 ? "" : task.id.substring(0, 8);
    }

    /**
     * Resolves the short (or full) id a player typed. Any unambiguous prefix of the id is accepted.
     */
    public static StaffTask byShortId(String typed) {
        if (typed == null || typed.isEmpty()) { return null; }
        // Example: with ids 3fa1... and 3fb2..., "3f" returns null and "3fa" returns the first. An
        // exact full-id match returns at once, even if another id starts with it.
        String needle = typed.trim().toLowerCase(Locale.ROOT);
        StaffTask found = null;
        for (StaffTask t : data.tasks) {
            if (t.id.equals(needle)) { return t; }
            if (t.id.toLowerCase(Locale.ROOT).startsWith(needle)) {
                if (found != null) { return null; } // ambiguous - force the caller to be exact
                found = t;
            }
        }
        return found;
    }

    /**
     * What a staffer sees in their task list: every task they hold, OPEN tasks their role may take,
     * and, for roles that see tasks below them, tasks aimed at lower tiers or at no role.
     */
    public static List<StaffTask> visibleTo(UUID id, StaffRole role) {
        List<StaffTask> out = new ArrayList<>();
        for (StaffTask t : data.tasks) {
            // Held tasks are listed whatever their status, so a worker keeps seeing tasks that are
            // COMPLETED, APPROVED or sent back.
            if (String.valueOf(id).equals(t.acceptedBy)) { out.add(t); continue; }
            if (t.status() == StaffTask.Status.OPEN && t.isForRole(role)) { out.add(t); continue; }
            // Roles that oversee the levels below them also see those tasks, whatever their status.
            if (role != null && role.seesTasksBelow() && isBelow(t, role)) { out.add(t); }
        }
        return out;
    }

    /**
     * True if the task names no roles, or names at least one role strictly below the lead's own tier.
     */
    private static boolean isBelow(StaffTask task, StaffRole lead) {
        List<StaffRole> roles = task.roleList();
        if (roles.isEmpty()) { return true; }
        // Example: a lead at tier 3 sees a task for tiers 3 and 1, but not one for tier 3 alone.
        for (StaffRole r : roles) { if (r.tier() < lead.tier()) { return true; } }
        return false;
    }

    /** Completed tasks waiting on a reviewer's decision. */
    public static List<StaffTask> awaitingReview() {
        List<StaffTask> out = new ArrayList<>();
        for (StaffTask t : data.tasks) {
            if (t.status() == StaffTask.Status.COMPLETED) { out.add(t); }
        }
        return out;
    }

    /** The task this player currently holds, if any (one task at a time). */
    public static StaffTask acceptedBy(UUID id) {
        if (id == null) { return null; }
        String needle = id.toString();
        for (StaffTask t : data.tasks) {
            // COMPLETED and APPROVED tasks keep acceptedBy but don't count here, so submitting
            // frees the player to accept another.
            if (needle.equals(t.acceptedBy) && t.status() == StaffTask.Status.ACCEPTED) { return t; }
        }
        return null;
    }

    /** Create a task. Pass whatever roles may take it; empty = open to anyone. */
    public static StaffTask create(ServerPlayer author, String title, String description, List<StaffRole> roles) {
        StaffTask task = new StaffTask();
        task.title = title == null ? "" : title.trim();
        task.description = description == null ? "" : description.trim();
        task.roles = new ArrayList<>();
        // Roles are stored by enum name.
        if (roles != null) { for (StaffRole r : roles) { task.roles.add(r.name()); } }
        if (author != null) {
            task.createdBy = author.m_20148_().toString();
            task.createdByName = author.m_36316_().getName();
        }
        data.tasks.add(task);
        stamp(task.id);
        save();
        ShardStaffTaskEvents.record("CREATED", task,
                author == null ? null : author.m_20148_(),
                author == null ? null : author.m_36316_().getName(),
                null, null, null);
        return task;
    }

    /** Delete a task outright. Returns true if it existed. */
    public static boolean delete(String id, ServerPlayer actor) {
        // Fetched before removal so the DELETED event still carries the task's fields.
        StaffTask task = byId(id);
        boolean removed = data.tasks.removeIf(t -> t.id.equals(id));
        if (removed) {
            stamp(id); // tombstone so the delete reaches every replica
            save();
            ShardStaffTaskEvents.record("DELETED", task,
                    actor == null ? null : actor.m_20148_(),
                    actor == null ? null : actor.m_36316_().getName(),
                    null, null, null);
        }
        return removed;
    }

    /**
     * Accept an OPEN task. Requires the player to be clocked in, allowed to take this task by its
     * role list, and not already holding another task.
     */
    public static boolean accept(ServerPlayer player, String taskId) {
        // Every check runs before any field changes, so a refused accept leaves the task
        // untouched.
        StaffTask task = byId(taskId);
        if (task == null || player == null) { return false; }
        UUID id = player.m_20148_();
        StaffRole role = StaffRoster.roleOf(id);
        if (role == null || !StaffRoster.isClockedIn(id)) { return false; }
        if (task.status() != StaffTask.Status.OPEN) { return false; }
        if (!task.isForRole(role)) { return false; }
        if (acceptedBy(id) != null) { return false; } // already holding one
        task.setStatus(StaffTask.Status.ACCEPTED);
        task.acceptedBy = id.toString();
        task.acceptedByName = player.m_36316_().getName();
        task.acceptedAt = System.currentTimeMillis();
        stamp(task.id);
        save();
        ShardStaffTaskEvents.record("ACCEPTED", task,
                id, task.acceptedByName, id, task.acceptedByName, null);
        PacketStaffHud.push(player);
        return true;
    }

    /** Drop an ACCEPTED task back to OPEN. Only the current holder may do this. Returns true if it flipped. */
    public static boolean abandon(UUID id, String taskId) {
        StaffTask task = byId(taskId);
        if (task == null || id == null || !id.toString().equals(task.acceptedBy)) { return false; }
        if (task.status() != StaffTask.Status.ACCEPTED) { return false; }
        String actorName = task.acceptedByName; // capture before reset
        task.setStatus(StaffTask.Status.OPEN);
        // Holder fields are cleared to empty values rather than null; rows() renders both as
        // blank.
        task.acceptedBy = "";
        task.acceptedByName = "";
        task.acceptedAt = 0;
        stamp(task.id);
        save();
        ShardStaffTaskEvents.record("ABANDONED", task,
                id, actorName, null, null, null);
        PacketStaffHud.pushTo(id);
        return true;
    }

    /** The accepting staffer marks their task done; it now awaits review. */
    public static boolean markComplete(UUID id, String taskId) {
        StaffTask task = byId(taskId);
        if (task == null || id == null || !id.toString().equals(task.acceptedBy)) { return false; }
        if (task.status() != StaffTask.Status.ACCEPTED) { return false; }
        task.setStatus(StaffTask.Status.COMPLETED);
        task.completedAt = System.currentTimeMillis();
        // This counts on every submission, so a task that is denied and resubmitted adds to
        // tasksCompleted each time.
        StaffRoster.Record r = StaffRoster.record(id);
        if (r != null) { r.tasksCompleted++; }
        StaffRoster.save();
        stamp(task.id);
        save();
        ShardStaffTaskEvents.record("COMPLETED", task,
                id, task.acceptedByName, id, task.acceptedByName, null);
        PacketStaffHud.pushTo(id);
        return true;
    }

    /** A reviewer approves a completed task, flipping it to APPROVED. */
    public static boolean approve(ServerPlayer reviewer, String taskId) {
        StaffTask task = byId(taskId);
        if (task == null || reviewer == null) { return false; }
        // No reviewer-role check here, so callers must gate on canReview(). acceptedBy stays set,
        // so the worker still sees the approved task.
        if (task.status() != StaffTask.Status.COMPLETED) { return false; }
        task.setStatus(StaffTask.Status.APPROVED);
        task.reviewedBy = reviewer.m_20148_().toString();
        task.reviewedByName = reviewer.m_36316_().getName();
        task.reviewedAt = System.currentTimeMillis();
        UUID worker = task.acceptedById();
        StaffRoster.Record r = worker == null ? null : StaffRoster.record(worker);
        if (r != null) { r.tasksApproved++; }
        StaffRoster.save();
        stamp(task.id);
        save();
        ShardStaffTaskEvents.record("APPROVED", task,
                reviewer.m_20148_(), reviewer.m_36316_().getName(),
                worker, task.acceptedByName, null);
        return true;
    }

    /**
     * A reviewer denies a completed task: it goes straight back to the staffer who accepted it (with
     * a reason and a denial count) so they can fix it and resubmit. Routed to the worker, NOT the
     * general OPEN pool.
     */
    public static boolean deny(ServerPlayer reviewer, String taskId, String reason) {
        StaffTask task = byId(taskId);
        if (task == null || reviewer == null) { return false; }
        if (task.status() != StaffTask.Status.COMPLETED) { return false; }
        // Back to ACCEPTED with acceptedBy unchanged. The worker still holds it, and acceptedBy()
        // blocks them from taking another until they resubmit or drop it.
        task.setStatus(StaffTask.Status.ACCEPTED);
        task.reviewedBy = reviewer.m_20148_().toString();
        task.reviewedByName = reviewer.m_36316_().getName();
        task.reviewedAt = System.currentTimeMillis();
        task.lastDenialReason = reason == null ? "" : reason.trim();
        task.denials++;
        task.completedAt = 0; // reopen the submission window; still held by acceptedBy
        stamp(task.id);
        save();
        ShardStaffTaskEvents.record("DENIED", task,
                reviewer.m_20148_(), reviewer.m_36316_().getName(),
                task.acceptedById(), task.acceptedByName, task.lastDenialReason);
        PacketStaffHud.pushTo(task.acceptedById());
        return true;
    }

    /** Releases every ACCEPTED task held by this player back to OPEN. */
    public static int releaseHeldBy(UUID id) { return releaseHeldBy(id, true); }

    /**
     * Releases every ACCEPTED task held by this player back to OPEN. The
     * {@code emitEvents} flag only gates the event record; the stamp, save and HUD
     * push run whenever something was released.
     */
    public static int releaseHeldBy(UUID id, boolean emitEvents) {
        if (id == null) { return 0; }
        String needle = id.toString();
        int released = 0;
        // Scans every task rather than stopping at the first match, then saves once after the
        // loop.
        for (StaffTask t : data.tasks) {
            if (needle.equals(t.acceptedBy) && t.status() == StaffTask.Status.ACCEPTED) {
                t.setStatus(StaffTask.Status.OPEN);
                t.acceptedBy = "";
                t.acceptedByName = "";
                t.acceptedAt = 0;
                stamp(t.id);
                released++;
                if (emitEvents) {
                    ShardStaffTaskEvents.record("RELEASED", t,
                            null, "System", null, null, null);
                }
            }
        }
        if (released > 0) {
            save();
            PacketStaffHud.pushTo(id);
        }
        return released;
    }

    // ---- Delta-sync ------------------------------------

    public static CompoundTag saveState() {
        CompoundTag root = new CompoundTag();
        ListTag entries = new ListTag();
        // Sorted by id so two replicas holding the same board serialise identical payloads.
        List<StaffTask> ordered = new ArrayList<>(data.tasks);
        ordered.sort(Comparator.comparing(t -> t.id == null ? "" : t.id));
        for (StaffTask t : ordered) { entries.add(t.toNbt()); }
        root.m_128365_("tasks", entries);
        CompoundTag stamps = new CompoundTag();
        for (Map.Entry<String, Long> e : data.stamps.entrySet()) {
            // Stamps of deleted tasks are written too; those tombstones let peers remove the row.
            stamps.m_128356_(e.getKey(), e.getValue());
        }
        root.m_128365_("stamps", stamps);
        return root;
    }

    /**
     * Last-writer-wins merge of a peer's board. For every stamp newer than the local one, the local
     * task is replaced by the peer's copy, or removed if the peer no longer has it.
     */
    public static void mergeState(CompoundTag tag) {
        if (tag == null) {
            // A null state throws instead of being treated as an empty board.
            throw new IllegalArgumentException("null staff task board state");
        }
        Map<String, StaffTask> incoming = new HashMap<>();
        ListTag entries = tag.m_128437_("tasks", 10); // 10 = compound tag type
        for (int i = 0; i < entries.size(); i++) {
            StaffTask t = StaffTask.fromNbt(entries.m_128728_(i));
            // Tasks without an id are dropped. Only tasks whose id also appears in the stamps are
            // ever applied.
            if (t.id != null && !t.id.isEmpty()) { incoming.put(t.id, t); }
        }
        boolean changed = false;
        CompoundTag stamps = tag.m_128469_("stamps");
        for (String id : stamps.m_128431_()) {
            long incomingStamp = stamps.m_128454_(id);
            long localStamp = data.stamps.getOrDefault(id, 0L);
            // Ties keep the local copy. Example: local 1000 and peer 1200, with the task absent
            // from the peer's list, removes it here; peer 1000 changes nothing.
            if (incomingStamp <= localStamp) { continue; }
            StaffTask incomingTask = incoming.get(id);
            data.tasks.removeIf(t -> id.equals(t.id));
            // A replaced task is appended at the end. saveState sorts by id, so list order here
            // doesn't affect sync.
            if (incomingTask != null) { data.tasks.add(incomingTask); }
            data.stamps.put(id, incomingStamp);
            changed = true;
        }
        if (changed) { save(); }
    }
}
