package net.bravotec.shuruisutilities.staff;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.KeyGate;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.UserIdent;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.hub.PacketEditorAction;
import net.bravotec.shuruisutilities.permissions.core.CommandTreeResendQueue;
import net.bravotec.shuruisutilities.shard.ShardStaff;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * The staff roster and its shift ledger, kept in staff_roster.json in the SU directory. A member
 * holds their role's permission group: shift roles only while clocked in, the others always. Time
 * is counted per shift, flushed into the record every few minutes (so a crash loses little) and
 * rolled up per week for the weekly goal. On a shard network the roster and each server's ledger
 * are shared through {@link ShardStaff}; the network totals add the other servers' sums.
 */
public final class StaffRoster {
    private StaffRoster() {}

    /** Days without a shift before the inactivity sweep acts. */
    private static final long INACTIVE_MILLIS = 7L * 24 * 3_600_000L;
    /** Week rollups older than this many weeks are dropped from the record. */
    private static final long WEEKS_KEPT = 9;

    public static class Record {
        public String name = "";
        public String role = "";
        public long grantedAt;
        public long totalMillis;
        public int sessions;
        public int tasksCompleted;
        public int tasksApproved;
        public long lastClockIn;
        public long lastClockOut;
        public boolean flaggedForReview;
        /** Start of the open shift, 0 when off duty. Kept on disk so a crash can be reconciled. */
        public long shiftStart;
        /** The open shift is counted into totalMillis/weekMillis up to this instant. */
        public long shiftMark;
        /** Clocked millis per week id (see {@link StaffWeek}). */
        public Map<String, Long> weekMillis = new HashMap<>();
    }

    public static class RosterData {
        public Map<String, Record> members = new LinkedHashMap<>();
    }

    public record SweepResult(String name, StaffRole role, boolean removed) {}

    public record ShardSnap(String uuid, String role, String name, long grantedAt, boolean flagged,
                            long totalMillis, int sessions, int tasksApproved, int tasksCompleted,
                            long lastClockIn, long lastClockOut, Map<String, Long> weekMillis) {
        /** True when this server holds time or task counts of its own for the member. */
        public boolean hasContribution() {
            return totalMillis > 0 || sessions > 0 || tasksApproved > 0 || tasksCompleted > 0;
        }
    }

    public record RosterChange(String uuid, String role, String name, long grantedAt, boolean flagged,
                               boolean deleted) {}

    private static RosterData data = new RosterData();

    private static File file() {
        return new File(ShuruisUtilities.getSUDirectory(), "staff_roster.json");
    }

    public static void load() {
        // The task panel's buttons reach the server through the shared editor action packet; like
        // the staff commands, only behind the gate.
        if (KeyGate.unlocked()) PacketEditorAction.register(StaffGuiServer.EDITOR, StaffGuiServer::handle);
        RosterData loaded = DataManager.load(RosterData.class, file());
        data = loaded == null || loaded.members == null ? new RosterData() : loaded;
        for (Record r : data.members.values()) {
            if (r.weekMillis == null) r.weekMillis = new HashMap<>();
        }
        LoggingHandler.sulog.info("[Staff] Loaded {} roster member(s)", data.members.size());
    }

    public static void save() { DataManager.save(data, file()); }

    public static Map<String, Record> all() { return new LinkedHashMap<>(data.members); }

    public static Record record(UUID id) { return id == null ? null : data.members.get(id.toString()); }

    public static StaffRole roleOf(UUID id) {
        Record r = record(id);
        return r == null ? null : StaffRole.byLooseName(r.role);
    }

    public static boolean isStaff(UUID id) { return roleOf(id) != null; }

    public static boolean isClockedIn(UUID id) {
        Record r = record(id);
        return r != null && r.shiftStart > 0;
    }

    public static boolean isOnDuty(UUID id) { return isClockedIn(id); }

    /** A copy, so callers may clock members out while iterating. */
    public static Iterable<UUID> clockedIn() {
        List<UUID> out = new ArrayList<>();
        for (Map.Entry<String, Record> e : data.members.entrySet()) {
            if (e.getValue().shiftStart > 0) out.add(UUID.fromString(e.getKey()));
        }
        return out;
    }

    // ---- roster edits ----

    /** Puts the member on the roster (or changes their role). Non-shift roles get their group now. */
    public static void grant(UUID id, String name, StaffRole role) {
        StaffRole previous = roleOf(id);
        if (previous != null && isClockedIn(id)) clockOut(id, true);
        if (previous != null && previous != role) setGroup(id, name, previous, false);
        Record r = data.members.computeIfAbsent(id.toString(), k -> new Record());
        r.name = name == null ? "" : name;
        r.role = role.name();
        r.grantedAt = System.currentTimeMillis();
        r.flaggedForReview = false;
        if (!role.isShift()) setGroup(id, r.name, role, true);
        save();
        if (ShardStaff.active()) ShardStaff.publishRoster(id, r.role, r.name, r.grantedAt, false);
        LoggingHandler.sulog.info("[Staff] {} added to the roster as {}", r.name, role.display());
    }

    /** Takes the member off the roster: shift closed, group taken, held tasks released. */
    public static void revoke(UUID id) {
        removeLocal(id);
        if (ShardStaff.active()) {
            ShardStaff.publishRosterDelete(id);
            ShardStaff.deleteOwnLedger(id);
        }
    }

    private static void removeLocal(UUID id) {
        StaffRole role = roleOf(id);
        if (role == null) return;
        clockOut(id, true);
        Record r = data.members.remove(id.toString());
        setGroup(id, r.name, role, false);
        StaffTaskManager.releaseHeldBy(id);
        save();
        // The member's duty HUD goes blank at once, on whichever server removed them.
        PacketStaffHud.pushTo(id);
        LoggingHandler.sulog.info("[Staff] {} removed from the roster", r.name);
    }

    /** Another server changed the roster: applied here without publishing it back. */
    public static void applyRemoteGrant(UUID id, String role, String name, long grantedAt, boolean flagged) {
        StaffRole newRole = StaffRole.byLooseName(role);
        if (newRole == null) return;
        StaffRole previous = roleOf(id);
        if (previous != null && previous != newRole) {
            if (isClockedIn(id)) clockOut(id, true);
            setGroup(id, name, previous, false);
        }
        Record r = data.members.computeIfAbsent(id.toString(), k -> new Record());
        r.name = name == null ? r.name : name;
        r.role = newRole.name();
        r.grantedAt = grantedAt;
        r.flaggedForReview = flagged;
        if (!newRole.isShift()) setGroup(id, r.name, newRole, true);
        save();
    }

    public static void applyRemoteRevoke(UUID id) { removeLocal(id); }

    // ---- shifts ----

    /** Starts a shift and grants the role's group. Null when not on the roster or not a shift role. */
    public static StaffRole clockIn(ServerPlayer player) {
        UUID id = player.m_20148_();
        StaffRole role = roleOf(id);
        if (role == null || !role.isShift()) return null;
        Record r = record(id);
        if (r.shiftStart > 0) return role;
        long now = System.currentTimeMillis();
        r.shiftStart = now;
        r.shiftMark = now;
        r.lastClockIn = now;
        r.flaggedForReview = false;
        r.name = player.m_36316_().getName();
        setGroup(id, r.name, role, true);
        save();
        PacketStaffHud.push(player);
        LoggingHandler.sulog.info("[Staff] {} clocked in as {}", r.name, role.display());
        return role;
    }

    /**
     * Ends the open shift: its time is counted, the session recorded and the group taken. Null when
     * the member was not on duty. {@code notify} pushes the duty HUD to the player if online.
     */
    public static StaffRole clockOut(UUID id, boolean notify) {
        Record r = record(id);
        if (r == null || r.shiftStart <= 0) return null;
        StaffRole role = roleOf(id);
        long now = System.currentTimeMillis();
        count(r, now);
        r.sessions++;
        r.shiftStart = 0;
        r.shiftMark = 0;
        r.lastClockOut = now;
        setGroup(id, r.name, role, false);
        save();
        publishLedger();
        if (notify) PacketStaffHud.pushTo(id);
        LoggingHandler.sulog.info("[Staff] {} clocked out", r.name);
        return role;
    }

    /** The player is leaving for another server: the shift ends here and may resume there. */
    public static boolean endShiftForHop(UUID id) { return clockOut(id, false) != null; }

    public static void resumeShift(ServerPlayer player) { clockIn(player); }

    /** Counts every open shift up to now, so a crash loses at most one interval. */
    public static void flushOpenShifts() {
        long now = System.currentTimeMillis();
        boolean any = false;
        for (Record r : data.members.values()) {
            if (r.shiftStart > 0) { count(r, now); any = true; }
        }
        if (any) {
            save();
            publishLedger();
        }
    }

    /** Shifts found open at boot were cut by a crash: closed at their last flush. */
    public static void reconcileCrashedShifts() {
        boolean changed = false;
        for (Record r : data.members.values()) {
            if (r.shiftStart <= 0) continue;
            r.sessions++;
            r.lastClockOut = Math.max(r.shiftStart, r.shiftMark);
            r.shiftStart = 0;
            r.shiftMark = 0;
            changed = true;
            LoggingHandler.sulog.warn("[Staff] Closed {}'s shift left open by an unclean stop", r.name);
        }
        if (changed) save();
    }

    /** Brings group memberships in line with the roster: nobody is on duty right after a boot. */
    public static void reconcileOnBoot() {
        for (Map.Entry<String, Record> e : data.members.entrySet()) {
            StaffRole role = StaffRole.byLooseName(e.getValue().role);
            if (role == null) continue;
            setGroup(UUID.fromString(e.getKey()), e.getValue().name, role, !role.isShift());
        }
    }

    /** Adds the open shift's time since the last mark to the total and to the week rollup. */
    private static void count(Record r, long now) {
        long from = Math.max(r.shiftMark, r.shiftStart);
        if (now <= from) return;
        r.totalMillis += now - from;
        // A shift that runs over the start of a week is split between the two weeks.
        while (from < now) {
            long week = StaffWeek.weekIdOf(from, StaffGoalConfig.zone);
            long end = Math.min(now, StaffWeek.weekStartMillis(week + 7, StaffGoalConfig.zone));
            r.weekMillis.merge(Long.toString(week), end - from, Long::sum);
            from = end;
        }
        r.shiftMark = now;
        long oldest = StaffWeek.weekIdOf(now, StaffGoalConfig.zone) - WEEKS_KEPT * 7;
        r.weekMillis.keySet().removeIf(k -> {
            try { return Long.parseLong(k) < oldest; } catch (NumberFormatException ex) { return true; }
        });
    }

    // ---- time and totals ----

    public static long currentShiftMillis(UUID id) {
        Record r = record(id);
        return r == null || r.shiftStart <= 0 ? 0 : System.currentTimeMillis() - r.shiftStart;
    }

    /** The open shift's time not yet flushed into the record. */
    private static long unflushed(Record r, long now) {
        return r == null || r.shiftStart <= 0 ? 0 : Math.max(0, now - Math.max(r.shiftMark, r.shiftStart));
    }

    /** This server's flushed time in one week. */
    public static long localWeekMillis(UUID id, long weekId) {
        Record r = record(id);
        if (r == null) return 0;
        Long v = r.weekMillis.get(Long.toString(weekId));
        return v == null ? 0 : v;
    }

    /** This week on the whole network, the open shift included. */
    public static long currentWeekMillis(UUID id) {
        long now = System.currentTimeMillis();
        long week = StaffWeek.weekIdOf(now, StaffGoalConfig.zone);
        Record r = record(id);
        long open = Math.min(unflushed(r, now), now - StaffWeek.weekStartMillis(week, StaffGoalConfig.zone));
        return localWeekMillis(id, week) + open + ShardStaff.remoteWeekMillisCached(id, week);
    }

    public static long totalClockedMillis(UUID id) {
        Record r = record(id);
        long local = r == null ? 0 : r.totalMillis + unflushed(r, System.currentTimeMillis());
        return local + ShardStaff.remoteMillis(id);
    }

    public static long networkSessions(UUID id) {
        Record r = record(id);
        return (r == null ? 0 : r.sessions) + ShardStaff.remoteSessions(id);
    }

    public static long networkTasksCompleted(UUID id) {
        Record r = record(id);
        return (r == null ? 0 : r.tasksCompleted) + ShardStaff.remoteTasksCompleted(id);
    }

    public static long networkTasksApproved(UUID id) {
        Record r = record(id);
        return (r == null ? 0 : r.tasksApproved) + ShardStaff.remoteTasksApproved(id);
    }

    // ---- inactivity ----

    /**
     * Shift members with no shift for 7 days: the lower tiers are removed, the senior ones flagged
     * for a manual decision (once).
     */
    public static List<SweepResult> sweepInactive() {
        long now = System.currentTimeMillis();
        List<SweepResult> out = new ArrayList<>();
        List<UUID> remove = new ArrayList<>();
        boolean changed = false;
        for (Map.Entry<String, Record> e : data.members.entrySet()) {
            Record r = e.getValue();
            StaffRole role = StaffRole.byLooseName(r.role);
            if (role == null || !role.isShift() || r.shiftStart > 0 || r.flaggedForReview) continue;
            long last = Math.max(r.grantedAt, Math.max(r.lastClockIn, r.lastClockOut));
            if (now - last < INACTIVE_MILLIS) continue;
            if (role.canReview()) {
                r.flaggedForReview = true;
                changed = true;
                if (ShardStaff.active()) {
                    ShardStaff.publishRoster(UUID.fromString(e.getKey()), r.role, r.name, r.grantedAt, true);
                }
                out.add(new SweepResult(r.name, role, false));
            } else {
                remove.add(UUID.fromString(e.getKey()));
                out.add(new SweepResult(r.name, role, true));
            }
        }
        for (UUID id : remove) revoke(id);
        if (changed) save();
        return out;
    }

    public static List<SweepResult> pendingManualReview() {
        List<SweepResult> out = new ArrayList<>();
        for (Record r : data.members.values()) {
            StaffRole role = StaffRole.byLooseName(r.role);
            if (role != null && r.flaggedForReview) out.add(new SweepResult(r.name, role, false));
        }
        return out;
    }

    // ---- shard ----

    public static List<ShardSnap> shardSnapshot() {
        long now = System.currentTimeMillis();
        List<ShardSnap> out = new ArrayList<>();
        for (Map.Entry<String, Record> e : data.members.entrySet()) {
            Record r = e.getValue();
            if (r.shiftStart > 0) count(r, now);
            out.add(new ShardSnap(e.getKey(), r.role, r.name, r.grantedAt, r.flaggedForReview,
                    r.totalMillis, r.sessions, r.tasksApproved, r.tasksCompleted,
                    r.lastClockIn, r.lastClockOut, new HashMap<>(r.weekMillis)));
        }
        return out;
    }

    private static void publishLedger() {
        if (ShardStaff.active()) ShardStaff.publishLedger(shardSnapshot());
    }

    // ---- groups ----

    /** Gives or takes the role's permission group, then has the player's command tree re-sent. */
    private static void setGroup(UUID id, String name, StaffRole role, boolean member) {
        if (role == null || APIRegistry.perms == null) return;
        UserIdent ident = UserIdent.get(id, name);
        if (member) {
            if (!APIRegistry.perms.groupExists(role.group())) APIRegistry.perms.createGroup(role.group());
            APIRegistry.perms.getServerZone().addPlayerToGroup(ident, role.group());
        } else {
            APIRegistry.perms.getServerZone().removePlayerFromGroup(ident, role.group());
        }
        APIRegistry.perms.setDirty(false);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null && server.m_6846_().m_11259_(id) != null) CommandTreeResendQueue.enqueue(id);
    }
}
