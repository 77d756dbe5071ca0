package net.bravotec.shuruisutilities.tasks;

import java.time.ZoneId;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.economy.EconomyManager;

/**
 * The task board's logic layer: periodic rollover, board actions (accept / abandon / reroll /
 * claim) and goal-progress. Every operation works one player at a time.
 *
 * <p>All methods run on the server. Each action loads that player's relevant board, mutates it,
 * and saves it back, so there is no shared runtime state to synchronise.</p>
 */
public final class TaskManager {

    private TaskManager() {}

    /**
     * One shared generator serves every player and every roll.
     */
    private static final Random RANDOM = new Random();

    /** The reset clock. Daily/weekly/monthly are cut in the system zone. */
    public static ZoneId zone() {
        // Period boundaries follow the JVM default zone, so changing that zone moves every reset.
        return ZoneId.systemDefault();
    }

    // -- rollover -------------------------------------------------------------

    /** Rolls fresh tasks into empty/expired slots for one player. */
    public static boolean refresh(ServerPlayer player) {
        return PlayerTasks.refreshAll(player, zone(), RANDOM);
    }

    /** Loads one player's board for a period, refreshing it first so callers always see live slots. */
    public static PlayerTaskBoard board(ServerPlayer player, TaskPeriod period) {
        // The refresh saves any rerolled board first. The board is then read back from the saved
        // data, so actions never act on stale slots.
        refresh(player);
        return PlayerTasks.board(player, period);
    }

    // -- actions --------------------------------------------------------------

    /** Accepts an offered task into the player's single active slot. False if one is already active. */
    public static boolean accept(ServerPlayer player, TaskPeriod period, int index) {
        PlayerTaskBoard b = board(player, period);
        if (!b.accept(index)) {
            // Only a refusal caused by another active slot is reported. A bad index or wrong state
            // fails silently.
            if (b.hasActive()) {
                say(player, Component.m_237115_("message.dmz_ragnarok.tasks.already_active").m_130940_(ChatFormatting.RED));
            }
            return false;
        }
        PlayerTasks.save(player, b);
        return true;
    }

    /** Abandons the active task, freeing the slot for another offer. */
    public static boolean abandon(ServerPlayer player, TaskPeriod period, int index) {
        PlayerTaskBoard b = board(player, period);
        if (!b.abandon(index)) return false;
        PlayerTasks.save(player, b);
        return true;
    }

    /** Rerolls a slot on Zeni, excluding the other slots' tasks so none duplicate. */
    public static boolean reroll(ServerPlayer player, TaskPeriod period, int index) {
        PlayerTaskBoard b = board(player, period);
        // Validated before charging, so a request that cannot reroll never spends Zeni.
        if (index < 0 || index >= b.slots.length || !b.slots[index].canReroll()) return false;

        long cost = TaskPool.rerollCost(period);
        UUID id = player.m_36316_().getId();
        // A price of 0 skips the economy entirely.
        if (cost > 0 && !EconomyManager.trySpend(id, cost)) {
            say(player, Component.m_237110_("message.dmz_ragnarok.tasks.reroll_poor", EconomyManager.format(cost))
                    .m_130940_(ChatFormatting.RED));
            return false;
        }
        // If nothing else is rollable, get the Zeni back rather than burn it on no change.
        if (!b.reroll(index, period.stamp(zone()), RANDOM)) {
            // Refunds only when something was charged, matching the spend above.
            if (cost > 0) EconomyManager.add(id, cost);
            say(player, Component.m_237115_("message.dmz_ragnarok.tasks.reroll_empty").m_130940_(ChatFormatting.RED));
            return false;
        }
        PlayerTasks.save(player, b);
        return true;
    }

    /** Claims a completed task's reward and rolls a fresh task into the slot. */
    public static boolean claim(ServerPlayer player, TaskPeriod period, int index) {
        PlayerTaskBoard b = board(player, period);
        if (index < 0 || index >= b.slots.length) return false;
        TaskSlot slot = b.slots[index];
        if (slot.state != TaskSlot.State.COMPLETE) return false;
        // The definition is read before claim() because claim may roll a new task into the slot
        // and replace its id.
        TaskDef def = TaskPool.get(slot.defId);

        // Clear + reroll and save first, then pay.
        b.claim(index, period.stamp(zone()), RANDOM);
        // The slot is saved as CLAIMED before paying, so a failing payout cannot leave it
        // claimable again. A deleted definition yields a claim with no reward.
        PlayerTasks.save(player, b);
        if (def != null) TaskRewards.pay(player, def);
        return true;
    }

    // -- progress -------------------------------------------------------------

    /**
     * Advances the player's active task when their action matches a goal. Only the active slot of
     * each period is credited; completed tasks sit until the player claims them. Returns true if
     * any board was saved.
     */
    public static boolean progress(ServerPlayer player, TaskGoal goal, String target, int amount) {
        if (player == null || goal == null || amount <= 0) return false;
        boolean changed = false;
        for (TaskPeriod period : TaskPeriod.values()) {
            // No refresh here. Progress goes to the board exactly as stored.
            PlayerTaskBoard b = PlayerTasks.board(player, period);
            int i = b.activeIndex();
            if (i < 0) continue;

            TaskSlot slot = b.slots[i];
            TaskDef def = TaskPool.get(slot.defId);
            if (def == null || def.goal != goal || !matches(def, target)) continue;

            // Summed as long so a large amount cannot overflow int, then capped at the goal.
            // Example: progress 8 plus 5 toward 10 gives next 13, stored 10, COMPLETE.
            long next = (long) slot.progress + amount;
            slot.progress = (int) Math.min(next, def.amount);
            if (next >= def.amount) {
                // COMPLETE is no longer found by activeIndex, so further actions credit nothing
                // until the player claims.
                slot.state = TaskSlot.State.COMPLETE;
                say(player, Component.m_237110_("message.dmz_ragnarok.tasks.complete", def.name).m_130940_(ChatFormatting.GREEN));
            }
            PlayerTasks.save(player, b);
            changed = true;
        }
        return changed;
    }

    /** Whether an event's concrete target satisfies a task's optional target filter. */
    private static boolean matches(TaskDef def, String target) {
        // Goals without targets, and a null or blank filter, match any target. Otherwise the match
        // is case-insensitive and a null target never matches.
        if (!def.goal.usesTarget() || def.target == null || def.target.isBlank()) return true;
        return def.target.equalsIgnoreCase(target);
    }

    private static void say(ServerPlayer player, Component message) {
        if (player != null) player.m_5661_(message, true); // action bar
    }
}
