/*
 * Exercises the staff module on one test server with Ann and Bob. The staff commands stay unknown
 * until start calls register; after that, roster grants, clock-in and clock-out, and the task
 * board's create, accept, drop, complete, deny and approve steps are driven through commands and
 * client packets. inGroup reads Ann's stored groups in the server zone, which shows when a shift
 * role's permission group is given and taken away. The other tests call StaffRoster,
 * StaffGoalManager and StaffWeek directly through onServer for the inactivity sweep, the weekly
 * goal notice and the week-id arithmetic.
 */
package net.bravotec.shuruisutilities.staff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.UserIdent;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.hub.PacketEditorAction;
import net.bravotec.shuruisutilities.staff.commands.CommandClock;
import net.bravotec.shuruisutilities.staff.commands.CommandStaff;

/** Staff duty and the task board behind the licence gate: Ann is a helper, Bob an admin. */
public class StaffTest extends TestServer {

    /**
     * Set in start once Ann exists; read by inGroup and by the roster checks.
     */
    static UUID ann;

    static boolean inGroup(String group) {
        // True only when the group is stored for Ann in the server zone, so a group reached any
        // other way does not count here.
        return onServer(() -> APIRegistry.perms.getServerZone().getStoredPlayerGroupEntries(UserIdent.get(ann)).contains(group));
    }

    @BeforeAll
    static void start() throws IOException {
        start("staff-test", "Ann", "Bob");
        // These two checks run before register, which shows that the licence gate left the staff
        // commands unknown.
        assertTrue(has(main.run(":as Ann clockin"), "Unknown or incomplete command"), "the gate keeps /clockin out");
        assertTrue(has(main.run("staff list"), "Unknown or incomplete command"), "the gate keeps /staff out");
        register(new CommandStaff(true), new CommandClock.In(true), new CommandClock.Out(true));
        ann = player("Ann").m_20148_();
    }

    @Test
    void rosterDutyAndTaskBoard() {
        // Before any grant, clock-in is refused because Ann is not on the roster.
        assertTrue(has(main.run(":as Ann clockin"), "You are not on the staff roster."));
        assertTrue(has(main.run("staff add Ann helper"), "Ann is now Helper. They must /clockin to receive it."));
        assertTrue(has(main.run("staff add Bob admin"), "Bob is now Admin."));
        assertTrue(has(main.run("staff add Ann janitor"), "Unknown role. One of: helper, moderator, srmod, admin"));

        // Ann is on the roster as helper by now, but the helper group is not given until she
        // clocks in.
        assertFalse(inGroup("helper"), "a shift role's group waits for the clock-in");
        List<String> in = main.run(":as Ann clockin");
        assertTrue(has(in, "Clocked in as Helper. Your permissions and tag are active."));
        assertTrue(has(in, "[Ann] packet PacketStaffHud role=Helper onDuty=true"));
        assertTrue(inGroup("helper"));
        assertTrue(has(main.run(":as Bob clockin"), "Admin does not clock in"));
        assertTrue(has(main.run("staff list"), "[on] Ann - Helper"));

        // The task id is generated, so it is cut out of the 'Task <id> created' line with a regex;
        // every later task command uses it.
        String id = main.run(":as Bob staff addtask helper Fix spawn | rails broken").stream()
                .filter(l -> l.contains("created: Fix spawn")).findFirst().orElseThrow()
                .replaceAll(".*Task (\\w+) created.*", "$1");
        assertTrue(has(main.run(":as Ann staff tasks"), id + "  [open]  Fix spawn"));
        assertTrue(has(main.run(":as Ann staff accept " + id), "Accepted: Fix spawn"));
        // drop puts an accepted task back on the board, so it has to be accepted again before it
        // can be completed.
        assertTrue(has(main.run(":as Ann staff drop " + id), "Put back on the board: Fix spawn"));
        main.run(":as Ann staff accept " + id);
        List<String> done = main.run(":as Ann staff complete " + id);
        // Bob, an admin, is expected to get a message when a task is marked complete.
        assertTrue(has(done, "Marked complete, waiting on review") && has(done, "[Bob]"), "reviewers are pinged");
        assertTrue(has(main.run(":as Bob staff review"), id + "  Ann  Fix spawn"));
        // Deny sends the task back to Ann with the reason, so she can complete it a second time,
        // which the count of 2 below relies on.
        List<String> denied = main.run(":as Bob staff deny " + id + " rails still broken");
        assertTrue(has(denied, "[Ann]") && has(denied, "was sent back by Bob: rails still broken"));
        main.run(":as Ann staff complete " + id);

        // The staff panel is behind the gate as the commands are: locked, its actions change nothing.
        assertFalse(has(main.run(":packet Bob PacketEditorAction stafftasks approve 1 " + id), "[Bob] packet PacketEditorData"));
        // Only after the editor handler is registered does a stafftasks approve action take
        // effect; the identical packet before it changed nothing, so the task is still waiting on
        // review here.
        onServer(() -> PacketEditorAction.register(StaffGuiServer.EDITOR, StaffGuiServer::handle));
        // Registered, a client action re-sends the panel with the approve button of the task.
        List<String> panel = main.run(":packet Bob PacketEditorAction stafftasks approve 1 " + id);
        assertTrue(has(panel, "[Ann]") && has(panel, "was approved by Bob"));
        // The meta list is compared as an exact string, so any change to the fields the panel
        // sends means this expectation has to change with it.
        assertTrue(has(panel, "[Bob] packet PacketEditorData editor=stafftasks meta=[Admin, false, true, true, 3, helper, moderator, srmod]"));
        assertTrue(has(panel, "APPROVED"));
        StaffRoster.Record r = onServer(() -> StaffRoster.record(ann));
        // tasksCompleted counts both completions, the denied one included, while tasksApproved
        // counts only Bob's approval.
        assertEquals(2, r.tasksCompleted);
        assertEquals(1, r.tasksApproved);
        assertTrue(has(main.run(":as Ann staff status"), "Helper, on duty for"));
        assertTrue(has(main.run(":as Bob staff deltask " + id), "Deleted: Fix spawn"));
        // A quoted, comma-separated list addresses one task to several roles.
        assertTrue(has(main.run(":as Bob staff addtask \"helper,moderator\" Sweep the hub"), "created: Sweep the hub"));

        List<String> out = main.run(":as Ann clockout");
        assertTrue(has(out, "Clocked out after") && has(out, "This week on duty:"));
        assertFalse(inGroup("helper"), "the group goes with the shift");
        // One session, since Ann clocked in once and out once in this test.
        assertEquals(1L, (long) onServer(() -> StaffRoster.networkSessions(ann)));
        List<String> removed = main.run("staff remove Ann");
        assertTrue(has(removed, "Ann has been removed from the roster."));
        assertTrue(has(removed, "[Ann] packet PacketStaffHud role= onDuty=false"), "her duty HUD is emptied");
        // A second remove is refused with a message rather than passing silently.
        assertTrue(has(main.run("staff remove Ann"), "Ann is not on the roster."));
    }

    @Test
    void inactivitySweepAndWeeklyGoal() throws IOException {
        // The ids are built from "OfflinePlayer:" plus the name, so Cid and Dan are never made to
        // join.
        UUID cid = UUID.nameUUIDFromBytes("OfflinePlayer:Cid".getBytes());
        UUID dan = UUID.nameUUIDFromBytes("OfflinePlayer:Dan".getBytes());
        // 8 * 24 * 3600000 ms = 691,200,000 ms before now.
        long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 3_600_000L;
        List<StaffRoster.SweepResult> swept = onServer(() -> {
            StaffRoster.grant(cid, "Cid", StaffRole.HELPER);
            StaffRoster.grant(dan, "Dan", StaffRole.SENIOR_MODERATOR);
            // Back-dating grantedAt after grant makes both members look granted eight days ago
            // with no clock-ins since.
            StaffRoster.record(cid).grantedAt = eightDaysAgo;
            StaffRoster.record(dan).grantedAt = eightDaysAgo;
            return StaffRoster.sweepInactive();
        });
        // The sweep reports Cid's helper role as removed (true) and Dan's senior moderator role as
        // only flagged (false).
        assertEquals(List.of(new StaffRoster.SweepResult("Cid", StaffRole.HELPER, true),
                new StaffRoster.SweepResult("Dan", StaffRole.SENIOR_MODERATOR, false)), swept);
        assertNull(onServer(() -> StaffRoster.roleOf(cid)), "the junior member is removed");
        assertTrue(onServer(() -> StaffRoster.record(dan).flaggedForReview), "the senior one is flagged once");
        // A second sweep reports nothing: Cid is already gone and Dan is already flagged.
        assertTrue(onServer(StaffRoster::sweepInactive).isEmpty());

        // Dan clocked nothing last week: Bob (exempt admin) gets the notice once, at his next join.
        Files.writeString(ShuruisUtilities.getSUDirectory().toPath().resolve("staff_goal.json"), "{\"firstRunAt\":1}");
        onServer(() -> {
            StaffGoalManager.load();
            StaffRoster.grant(UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes()), "Bob", StaffRole.ADMIN);
            // evaluate runs twice, yet the join below expects exactly one notice, so evaluating
            // again must not repeat the notice.
            StaffGoalManager.evaluate(main.server());
            StaffGoalManager.evaluate(main.server());
            return null;
        });
        // Bob leaves and rejoins because the notice is only seen when he joins.
        main.run(":leave Bob");
        List<String> joined = main.run(":join Bob");
        // Dan has no time rows at all, hence 0h against the 10h goal.
        long notices = joined.stream().filter(l -> l.contains("Dan clocked 0h of their 10h weekly goal (week of ")).count();
        assertEquals(1, notices, String.join("\n", joined));
    }

    @Test
    void weekIds() {
        // 2024-03-06 is a Wednesday; its week starts on Monday 2024-03-04.
        long wed = java.time.LocalDate.of(2024, 3, 6).atTime(15, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
        // The week id moves by 7 per week, as previousWeek and the +7 below show, and label turns
        // it into the date of its Monday.
        long week = StaffWeek.weekIdOf(wed, ZoneOffset.UTC);
        assertEquals("2024-03-04", StaffWeek.label(week));
        assertEquals(week - 7, StaffWeek.previousWeek(week));
        // weekStartMillis is the first millisecond of the week: it maps back to the same id, and
        // one millisecond earlier falls in the previous week.
        assertEquals(week, StaffWeek.weekIdOf(StaffWeek.weekStartMillis(week, ZoneOffset.UTC), ZoneOffset.UTC));
        assertEquals(week - 7, StaffWeek.weekIdOf(StaffWeek.weekStartMillis(week, ZoneOffset.UTC) - 1, ZoneOffset.UTC));
        // A zone east of UTC is already in the next week on Sunday evening UTC.
        long sunday = java.time.LocalDate.of(2024, 3, 10).atTime(23, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
        // 23:00 UTC on Sunday 2024-03-10 is 01:00 on Monday 2024-03-11 at UTC+2, so the id moves
        // on to the next week.
        assertEquals(week + 7, StaffWeek.weekIdOf(sunday, ZoneOffset.ofHours(2)));
    }
}
