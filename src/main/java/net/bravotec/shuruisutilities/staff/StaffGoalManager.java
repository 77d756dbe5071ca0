package net.bravotec.shuruisutilities.staff;

import java.io.File;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.shard.ShardStaff;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

/**
 * Weekly hours-goal persistence, evaluation and notice delivery.
 *
 * Evaluation derives each week's time from {@link StaffRoster#localWeekMillis}
 * and skips any week that started before {@code staff_goal.firstRunAt}, the
 * instant the goal system first ran.
 */
public final class StaffGoalManager {

    private StaffGoalManager() {}

    /** Let the prior week's final clock-outs land before it is judged. */
    private static final long EVAL_GRACE_MILLIS = 30L * 60_000;

    /** Evaluated-week ids are only needed to stop a double evaluation, so
     *  they are pruned each run. */
    private static final long EVALUATED_RETAIN_WEEKS = 8;

    /** A shift-role member due for a judgement this week. */
    public record Candidate(String uuid, String name, long localMillis) {}

    /**
     * Persisted as staff_goal.json; null collections from the file are replaced on load.
     */
    public static class GoalData {
        /** Exactly-once gate: "weekId:uuid" for every evaluated candidate. */
        public Set<String> evaluated = new HashSet<>();
        /** Undelivered notices: uuid -> queued messages. */
        public Map<String, List<String>> notices = new HashMap<>();
        /** When the goal system first started here; weeks before it are exempt. */
        public long firstRunAt = 0;
    }

    private static GoalData data = new GoalData();

    private static File file() {
        return new File(ShuruisUtilities.getSUDirectory(), "staff_goal.json");
    }

    public static void load() {
        GoalData loaded = DataManager.load(GoalData.class, file());
        // A missing or unreadable file starts with empty data and firstRunAt 0.
        data = loaded == null ? new GoalData() : loaded;
        if (data.evaluated == null) data.evaluated = new HashSet<>();
        if (data.notices == null) data.notices = new HashMap<>();
    }

    public static void save() {
        DataManager.save(data, file());
    }

    /**
     * Evaluates the most recently closed week once its grace period has
     * passed, queueing notices for candidates short of the goal.
     */
    public static void evaluate(MinecraftServer server) {
        if (!StaffGoalConfig.enabled || server == null) return;

        // firstRunAt is set on the first enabled evaluation and saved at once, so the start point
        // survives a restart.
        if (data.firstRunAt == 0) {
            data.firstRunAt = System.currentTimeMillis();
            save();
        }

        ZoneId zone = StaffGoalConfig.zone;
        long now = System.currentTimeMillis();
        long curWeek = StaffWeek.weekIdOf(now, zone);
        long weekStart = StaffWeek.weekStartMillis(curWeek, zone);
        // Hold off judging last week until its final clock-outs have landed.
        if (now - weekStart < EVAL_GRACE_MILLIS) return;

        long dueWeek = StaffWeek.previousWeek(curWeek);
        // The due week ends where the current week starts.
        long weekEnd = weekStart;
        // Weeks before the system existed are exempt.
        if (StaffWeek.weekStartMillis(dueWeek, zone) < data.firstRunAt) return;

        // Open shifts are flushed first, so their time is included in the totals read below.
        StaffRoster.flushOpenShifts();

        List<Candidate> candidates = new ArrayList<>();
        List<String> recipients = new ArrayList<>();
        for (Map.Entry<String, StaffRoster.Record> e : StaffRoster.all().entrySet()) {
            UUID id;
            // Keys that are not valid UUIDs are skipped.
            try { id = UUID.fromString(e.getKey()); } catch (IllegalArgumentException ex) { continue; }
            StaffRole role = StaffRoster.roleOf(id);
            if (role == null) continue;
            // Recipients are the exempt roster members on this server.
            if (StaffGoalConfig.isExempt(role)) { recipients.add(e.getKey()); continue; }
            if (!role.isShift()) continue;
            StaffRoster.Record r = e.getValue();
            // Members with no grant time, or granted at or after the due week's end, are not
            // judged for it.
            if (r == null || r.grantedAt <= 0 || r.grantedAt >= weekEnd) continue;
            candidates.add(new Candidate(e.getKey(), r.name, StaffRoster.localWeekMillis(id, dueWeek)));
        }

        // Nothing is marked as evaluated here, so a week with no recipients is tried again on
        // later runs within the same week.
        if (candidates.isEmpty() || recipients.isEmpty()) return;
        long goal = StaffGoalConfig.goalMillis();

        if (ShardStaff.active()) {
            // Shards hand the evaluation to ShardStaff.
            ShardStaff.evaluateWeek(dueWeek, candidates, recipients, goal);
        } else {
            evaluateLocal(dueWeek, curWeek, candidates, recipients, goal);
        }
    }

    private static void evaluateLocal(long dueWeek, long curWeek, List<Candidate> candidates,
                              List<String> recipients, long goal) {
        boolean changed = false;
        for (Candidate c : candidates) {
            // Each candidate is judged at most once per week.
            if (!data.evaluated.add(dueWeek + ":" + c.uuid())) continue;
            changed = true;
            // Meeting the goal exactly counts as met.
            if (c.localMillis() >= goal) continue;

            String msg = formatNotice(c.name(), c.localMillis(), goal, dueWeek);
            for (String rec : recipients) {
                // Each recipient gets its own queued copy of the notice.
                data.notices.computeIfAbsent(rec, k -> new ArrayList<>()).add(msg);
            }
        }
        if (pruneEvaluated(curWeek)) changed = true;
        // Saves only when a key was added or pruned.
        if (changed) save();
    }

    /** Drops evaluated keys older than the retention window. Returns true
     *  when anything was removed. */
    private static boolean pruneEvaluated(long curWeek) {
        // The cutoff is 56 below the current week id. Keys with no numeric prefix before the colon
        // are left in place.
        long cutoff = curWeek - EVALUATED_RETAIN_WEEKS * 7;
        boolean changed = false;
        Iterator<String> it = data.evaluated.iterator();
        while (it.hasNext()) {
            String key = it.next();
            int colon = key.indexOf(':');
            if (colon <= 0) continue;
            try {
                if (Long.parseLong(key.substring(0, colon)) < cutoff) { it.remove(); changed = true; }
            } catch (NumberFormatException ignored) {}
        }
        return changed;
    }

    /** Delivers every undelivered notice to a recipient who just joined. */
    public static void deliverNotices(ServerPlayer player) {
        if (player == null) return;
        UUID id = player.m_20148_();

        if (ShardStaff.active()) {
            // Shard: fetch the notices through ShardStaff, then deliver on the
            // server thread if the player is still online.
            MinecraftServer server = player.m_20194_();
            if (server == null) return;
            ShardStaff.drainNotices(id, notices -> {
                if (notices == null || notices.isEmpty()) return;
                // The callback may arrive off the server thread. Sending is moved back onto it,
                // and the player is looked up again because they may have left.
                server.execute(() -> {
                    ServerPlayer p = server.m_6846_().m_11259_(id);
                    if (p != null) for (String notice : notices) send(p, notice);
                });
            });
            return;
        }

        // The notices are removed and saved before sending, so each one is delivered at most once.
        List<String> msgs = data.notices.remove(id.toString());
        if (msgs == null || msgs.isEmpty()) return;
        save();
        for (String m : msgs) send(player, m);
    }

    private static void send(ServerPlayer player, String message) {
        ChatOutputHandler.chatNotification(player,
                "" + ChatFormatting.GOLD + "[Staff] " + ChatFormatting.GRAY + message);
    }

    public static String formatNotice(String name, long clockedMillis, long goalMillis, long weekId) {
        // A null or blank name is shown as "A staff member".
        return (name == null || name.isBlank() ? "A staff member" : name)
                + " clocked " + hoursMinutes(clockedMillis) + " of their "
                + hoursMinutes(goalMillis) + " weekly goal (week of "
                + StaffWeek.label(weekId) + ").";
    }

    /** "12h 30m" style time formatting. */
    public static String hoursMinutes(long millis) {
        // Negative input counts as 0. Example: 45,000,000 ms is 750 minutes, shown as "12h 30m";
        // 59,999 ms rounds down to "0h".
        long minutes = Math.max(0, millis) / 60_000L;
        long hours = minutes / 60;
        minutes %= 60;
        if (hours > 0 && minutes > 0) return hours + "h " + minutes + "m";
        if (hours > 0) return hours + "h";
        if (minutes > 0) return minutes + "m";
        return "0h";
    }
}
