package net.bravotec.shuruisutilities.tasks;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonParseException;

import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.hub.PacketEditorAction;
import net.bravotec.shuruisutilities.hub.PacketEditorData;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

/**
 * The task board screen's way to the server: its buttons (open, accept, abandon, reroll, claim;
 * arguments period key and slot index) reach {@link TaskManager}, and the board is sent back after
 * each one as {@link PacketEditorData} "tasks": meta = the period key and each slot as a row
 * [index, task name, state, progress, amount, reward Zeni, reward TP]. The board needs
 * {@value ModuleTasks#PERM_USE}; its pool editor (put, remove, rerollcost) needs
 * {@value ModuleTasks#PERM_ADMIN}.
 */
public final class TaskWaypoints {
    public static final String EDITOR = "tasks";

    private TaskWaypoints() {}

    public static void register() {
        PacketEditorAction.register(EDITOR, TaskWaypoints::handle);
    }

    static void handle(ServerPlayer player, String action, List<String> args) {
        if (!APIRegistry.perms.checkPermission(player, ModuleTasks.PERM_USE)) {
            ChatOutputHandler.chatError(player, "You do not have permission to use the task board.");
            return;
        }
        TaskPeriod period = TaskPeriod.byKey(args.isEmpty() ? "" : args.get(0));
        int index;
        try {
            index = args.size() > 1 ? Integer.parseInt(args.get(1)) : -1;
        } catch (NumberFormatException e) {
            index = -1;
        }
        switch (action) {
            case "accept" -> TaskManager.accept(player, period, index);
            case "abandon" -> TaskManager.abandon(player, period, index);
            case "reroll" -> TaskManager.reroll(player, period, index);
            case "claim" -> TaskManager.claim(player, period, index);
            case "put", "remove", "rerollcost" -> edit(player, action, period, args.size() > 1 ? args.get(1) : "");
            default -> {}
        }
        send(player, period);
    }

    /**
     * The pool editor on the board's screen, for the period shown: put a task (its tasks.json
     * form, the period taken from the board), remove one of its tasks by id, or set the period's reroll price.
     */
    private static void edit(ServerPlayer player, String action, TaskPeriod period, String arg) {
        if (!APIRegistry.perms.checkPermission(player, ModuleTasks.PERM_ADMIN)) {
            ChatOutputHandler.chatError(player, "You do not have permission to edit the task pool.");
            return;
        }
        try {
            switch (action) {
                case "put" -> {
                    TaskDef def = DataManager.getGson().fromJson(arg, TaskDef.class);
                    if (def == null || def.id == null || def.id.isBlank()) throw new JsonParseException("no id");
                    def.period = period;
                    TaskPool.put(def);
                    ChatOutputHandler.chatConfirmation(player, "Task %s saved to the %s pool.", def.id, period.key);
                }
                case "remove" -> {
                    TaskDef def = TaskPool.get(arg);
                    if (def != null && def.period == period && TaskPool.remove(arg)) ChatOutputHandler.chatConfirmation(player, "Task %s removed.", arg);
                    else ChatOutputHandler.chatError(player, "There is no %s task %s.", period.key, arg);
                }
                default -> {
                    TaskPool.setRerollCost(period, Long.parseLong(arg));
                    ChatOutputHandler.chatConfirmation(player, "A %s reroll now costs %d Zeni.", period.key, TaskPool.rerollCost(period));
                }
            }
        } catch (JsonParseException | NumberFormatException e) {
            ChatOutputHandler.chatError(player, "That is not a valid task or price: %s", arg);
        }
    }

    private static void send(ServerPlayer player, TaskPeriod period) {
        PlayerTaskBoard board = TaskManager.board(player, period);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < board.slots.length; i++) {
            TaskSlot slot = board.slots[i];
            TaskDef def = TaskPool.get(slot.defId);
            rows.add(List.of(Integer.toString(i), def == null ? "" : def.name, slot.state.name(),
                    Integer.toString(slot.progress), def == null ? "0" : Integer.toString(def.amount),
                    def == null ? "0" : Long.toString(def.rewardZeni), def == null ? "0" : Integer.toString(def.rewardTp)));
        }
        NetworkUtils.sendTo(new PacketEditorData(EDITOR, List.of(period.key), rows), player);
    }
}
