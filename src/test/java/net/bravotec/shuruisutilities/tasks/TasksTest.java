/*
 * Drives the task board through PacketEditorAction packets sent as a player: act wraps Ann's
 * 'tasks <action> <args>' form, and the board is read back from the PacketEditorData rows each
 * action returns. start puts one daily BREAK_BLOCK task, dig, in the pool and sets the daily
 * reroll cost to 50 before any test runs. The tests share that pool and Ann's board and balance,
 * so a test can see tasks another one added. balance reads Ann's Zeni through EconomyManager on
 * the server.
 */
package net.bravotec.shuruisutilities.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.UserIdent;
import net.bravotec.shuruisutilities.compat.DmzBridge;
import net.bravotec.shuruisutilities.economy.EconomyManager;

/** Ann's task board through the board screen's client actions, and the rules of rerolls and goals. */
class TasksTest extends TestServer {

    static ServerPlayer ann;

    @BeforeAll
    static void start() throws Exception {
        start("tasks-test", "Ann");
        ann = player("Ann");
        onServer(() -> {
            TaskDef dig = new TaskDef();
            dig.id = "dig";
            dig.name = "Dig";
            dig.goal = TaskGoal.BREAK_BLOCK;
            dig.amount = 2;
            dig.rewardZeni = 100;
            dig.rewardTp = 5;
            dig.rewardCommands.add("msg %player% your task reward");
            TaskPool.put(dig);
            TaskPool.setRerollCost(TaskPeriod.DAILY, 50);
            return null;
        });
    }

    static List<String> act(String action, String args) {
        // args is passed on as written, so callers give the full argument list that follows the
        // action name.
        return run(":packet Ann PacketEditorAction tasks " + action + " " + args);
    }

    static long balance() {
        return onServer(() -> EconomyManager.getBalance(ann.m_20148_()));
    }

    @Test
    void boardAcceptProgressAndClaim() {
        List<String> board = act("open", "1 daily");
        // Each row reads slot, name, state, progress, amount, Zeni reward and TP reward, as in 0,
        // Dig, OFFERED, 0, 2, 100, 5; slot 1 has an empty name.
        assertTrue(has(board, "[Ann] packet PacketEditorData editor=tasks meta=[daily] rows=[[0, Dig, OFFERED, 0, 2, 100, 5], [1, , OFFERED"), String.join("\n", board));

        // A reroll is refused when poor, charged when a task is drawn, refunded when none can be.
        assertTrue(has(act("reroll", "2 daily 0"), "You need 50 Zeni to reroll."));
        UUID id = ann.m_20148_();
        // With 1000 Zeni the reroll goes through and costs 50, which leaves 950.
        onServer(() -> EconomyManager.add(id, 1000));
        act("reroll", "2 daily 0");
        assertEquals(950, balance());
        onServer(() -> {
            // With weight 0, dig is not drawn, so the next reroll finds nothing and must not
            // charge; the balance stays at 950.
            TaskPool.get("dig").weight = 0;
            return null;
        });
        assertTrue(has(act("reroll", "2 daily 0"), "No other task is available to roll."));
        assertEquals(950, balance());

        // Accepting slot 0 makes dig ACTIVE; abandoning it returns it to OFFERED with progress 0.
        assertTrue(has(act("accept", "2 daily 0"), "[0, Dig, ACTIVE, 0, 2"));
        assertTrue(has(act("abandon", "2 daily 0"), "[0, Dig, OFFERED, 0, 2"));
        act("accept", "2 daily 0");
        // y is one below floor(m_20186_) for Ann; the two breaks at that height bring progress to
        // the amount of 2.
        int y = (int) Math.floor(ann.m_20186_()) - 1;
        run(":break Ann 3 " + y + " 3");
        // The second break brings progress to 2 of 2 and completes the task.
        assertTrue(has(run(":break Ann 4 " + y + " 4"), "Task complete: Dig"));
        assertTrue(has(act("open", "1 daily"), "[0, Dig, COMPLETE, 2, 2"));
        List<String> claimed = act("claim", "2 daily 0");
        assertTrue(has(claimed, "your task reward"), String.join("\n", claimed));
        assertTrue(has(claimed, "[0, Dig, CLAIMED"));
        // The claim adds the 100 Zeni reward, 950 + 100 = 1050, and the reward command sends its
        // message.
        assertEquals(1050, balance());
        // The rewardTp of 5 shows up as Ann's training points.
        assertEquals(5, (int) onServer(() -> DmzBridge.stats(ann).getResources().getTrainingPoints()));
        // A second claim leaves the slot CLAIMED and pays nothing more.
        assertTrue(has(act("claim", "2 daily 0"), "[0, Dig, CLAIMED"), "a claim pays once");
        assertEquals(1050, balance());
    }

    /** The board needs su.tasks.use; its pool editor needs su.tasks.admin (operators by default). */
    @Test
    void boardPermissionsAndPoolEditor() {
        // Cid is made an operator and Bob is not, because the pool editor's permission goes to
        // operators by default.
        run(":join Bob", ":join Cid", ":op Cid");
        assertTrue(has(run(":packet Bob PacketEditorAction tasks put 2 weekly {\"id\":\"fish\"}"),
                "You do not have permission to edit the task pool."));
        List<String> out = run(":packet Cid PacketEditorAction tasks put 2 weekly {\"id\":\"fish\",\"name\":\"Fish\",\"amount\":3}");
        assertTrue(has(out, "Task fish saved to the weekly pool."), String.join("\n", out));
        // The period comes from the action's 'weekly' argument, since the JSON gives none.
        assertEquals(TaskPeriod.WEEKLY, TaskPool.get("fish").period);
        assertTrue(has(run(":packet Cid PacketEditorAction tasks rerollcost 2 weekly 75"), "A weekly reroll now costs 75 Zeni."));
        assertEquals(75, TaskPool.rerollCost(TaskPeriod.WEEKLY));
        // Malformed JSON is refused with a message instead of being saved.
        assertTrue(has(run(":packet Cid PacketEditorAction tasks put 2 weekly {fish"), "That is not a valid task or price"));
        // remove searches only the named period's pool, so fish is not found under daily.
        assertTrue(has(run(":packet Cid PacketEditorAction tasks remove 2 daily fish"), "There is no daily task fish."));
        assertTrue(has(run(":packet Cid PacketEditorAction tasks remove 2 weekly fish"), "Task fish removed."));
        assertTrue(has(run(":packet Cid PacketEditorAction tasks remove 2 weekly fish"), "There is no weekly task fish."));
        // Setting su.tasks.use to false for Bob denies him the board, and no editor data is sent.
        onServer(() -> APIRegistry.perms.getServerZone().setPlayerPermissionProperty(UserIdent.get(player("Bob")), ModuleTasks.PERM_USE, "false"));
        out = run(":packet Bob PacketEditorAction tasks open 1 daily");
        assertTrue(has(out, "You do not have permission to use the task board."), String.join("\n", out));
        assertFalse(has(out, "packet PacketEditorData"));
    }

    /** A task taken out of the pool after boards were dealt can be neither taken nor held there. */
    @Test
    void removedTaskIsNeitherTakenNorHeld() {
        // Dee, an operator, edits the pool; Ben's daily board is then read to find haul and rake.
        run(":join Ben", ":join Dee", ":op Dee");
        run(":packet Dee PacketEditorAction tasks put 2 daily {\"id\":\"haul\",\"name\":\"Haul\"}",
                ":packet Dee PacketEditorAction tasks put 2 daily {\"id\":\"rake\",\"name\":\"Rake\"}");
        ServerPlayer ben = player("Ben");
        // Each task's slot index is looked up on Ben's board rather than assumed.
        List<String> ids = onServer(() -> Stream.of(TaskManager.board(ben, TaskPeriod.DAILY).slots).map(slot -> slot.defId).toList());
        // Ben accepts rake, then both tasks are removed from the pool while they are still on his
        // board.
        run(":packet Ben PacketEditorAction tasks accept 2 daily " + ids.indexOf("rake"),
                ":packet Dee PacketEditorAction tasks remove 2 daily rake", ":packet Dee PacketEditorAction tasks remove 2 daily haul");
        List<String> out = run(":packet Ben PacketEditorAction tasks accept 2 daily " + ids.indexOf("haul"));
        // Neither an ACTIVE row nor the one-active-task refusal may appear: the removed rake no
        // longer holds the slot, and the removed haul cannot be taken.
        assertFalse(has(out, "ACTIVE") || has(out, "You already have an active task."), String.join("\n", out));
    }

    @Test
    void targetsAndBountyZeni() {
        onServer(() -> {
            TaskDef slay = new TaskDef();
            slay.id = "slay";
            slay.name = "Slay";
            // Weekly and monthly periods put these tasks on their own boards, which is why slot 0
            // of each is accepted below.
            slay.period = TaskPeriod.WEEKLY;
            slay.goal = TaskGoal.KILL_MOB;
            slay.target = "minecraft:zombie";
            slay.amount = 1;
            TaskPool.put(slay);
            TaskDef bounty = new TaskDef();
            bounty.id = "bounty";
            bounty.name = "Bounty";
            bounty.period = TaskPeriod.MONTHLY;
            bounty.goal = TaskGoal.EARN_ZENI;
            bounty.amount = 500;
            TaskPool.put(bounty);
            return null;
        });
        act("accept", "2 weekly 0");
        act("accept", "2 monthly 0");
        onServer(() -> TaskManager.progress(ann, TaskGoal.KILL_MOB, "minecraft:skeleton", 1));
        assertTrue(has(act("open", "1 weekly"), "[0, Slay, ACTIVE, 0, 1"), "another mob does not count");
        onServer(() -> TaskManager.progress(ann, TaskGoal.KILL_MOB, "MINECRAFT:ZOMBIE", 1));
        assertTrue(has(act("open", "1 weekly"), "[0, Slay, COMPLETE, 1, 1"), "targets match without case");
        onServer(() -> {
            // 10,000,000,000 Zeni is beyond the int range; progress stops at the amount, 500 of
            // 500, and does not overflow or pass it.
            TaskProgressEvents.onZeniEarned(ann.m_20148_(), 10_000_000_000L);
            return null;
        });
        assertTrue(has(act("open", "1 monthly"), "[0, Bounty, COMPLETE, 500, 500"));
    }
}
