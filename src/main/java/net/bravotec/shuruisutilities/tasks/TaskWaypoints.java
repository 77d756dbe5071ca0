package net.bravotec.shuruisutilities.tasks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.hub.PacketEditorAction;
import net.bravotec.shuruisutilities.hub.PacketEditorData;

/**
 * The task board screen's way to the server: its buttons (open, accept, abandon, reroll, claim;
 * arguments period key and slot index) reach {@link TaskManager}, and the board is sent back after
 * each one as {@link PacketEditorData} "tasks": meta = the period key and each slot as a row
 * [index, task name, state, progress, amount, reward Zeni, reward TP].
 */
public final class TaskWaypoints {
    public static final String EDITOR = "tasks";

    private TaskWaypoints() {}

    public static void register() {
        PacketEditorAction.register(EDITOR, TaskWaypoints::handle);
    }

    static void handle(ServerPlayer player, String action, List<String> args) {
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
            default -> {}
        }
        send(player, period);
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
