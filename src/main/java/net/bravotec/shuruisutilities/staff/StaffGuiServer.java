/*
 * Builds the staff task panel for one player and applies the buttons they press. open sends a
 * header of role flags plus one row per task from StaffTaskManager; handle resolves the pressed
 * row's task, re-checks the player's role, delegates the state change to StaffTaskManager,
 * notifies reviewers or the worker, and then calls open again so the client redraws from server
 * state.
 */
package net.bravotec.shuruisutilities.staff;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.hub.PacketEditorData;
import net.bravotec.shuruisutilities.staff.commands.CommandStaff;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

/**
 * Server side of the staff task GUI ("stafftasks" editor). Builds the panel data for each open,
 * derives the accept/complete/approve/deny buttons from fresh server-side checks, and re-verifies
 * everything on every action - the client-sent action string is never trusted on its own.
 */
public final class StaffGuiServer {

    /**
     * Editor key placed in every PacketEditorData sent from here, so the client routes the panel
     * to this editor.
     */
    public static final String EDITOR = "stafftasks";

    private StaffGuiServer() {}

    /** Staff only. */
    public static boolean canUse(ServerPlayer player) {
        return player != null && StaffRoster.isStaff(player.m_20148_());
    }

    public static void open(ServerPlayer player) {
        if (!canUse(player)) return;
        StaffRole role = StaffRoster.roleOf(player.m_20148_());
        boolean clockedIn = StaffRoster.isClockedIn(player.m_20148_());
        boolean review = role.canReview();
        boolean assign = role.canAssignTasks();
        // Row tuples are addressed by shortId so full uuids never transit the wire.
        List<String> meta = new ArrayList<>();
        // Header layout: index 0 role display, 1 clocked-in, 2 may review, 3 may assign, 4 group
        // count N, then N group names; with two shift roles the header holds seven strings.
        meta.add(role.display());
        meta.add(Boolean.toString(clockedIn));
        meta.add(Boolean.toString(review));
        meta.add(Boolean.toString(assign));
        // Shift role groups offered for task creation, prefixed by their count.
        List<String> roleNames = new ArrayList<>();
        for (StaffRole r : StaffRole.values()) {
            if (r.isShift()) { roleNames.add(r.group()); }
        }
        meta.add(Integer.toString(roleNames.size()));
        meta.addAll(roleNames);
        // Rows take the same clockedIn and review values as the header, so the button flags and
        // the header flags cannot disagree within one packet.
        NetworkUtils.sendTo(new PacketEditorData(EDITOR, meta, rows(player, role, clockedIn, review)), player);
    }

    private static List<List<String>> rows(ServerPlayer player, StaffRole role, boolean clockedIn, boolean review) {
        // Staff sees the tasks visible to their role plus whatever they hold themselves
        // - reviewers additionally see the completion queue waiting on their decision.
        // Per-row button flags below still restrict what each role can actually press.
        // LinkedHashMap drops duplicates across the overlapping lists while keeping their order.
        Map<String, StaffTask> merged = new LinkedHashMap<>();
        for (StaffTask t : StaffTaskManager.visibleTo(player.m_20148_(), role)) { merged.put(t.id, t); }
        if (review) {
            for (StaffTask t : StaffTaskManager.awaitingReview()) { merged.put(t.id, t); }
        }
        // acceptedBy only matches ACCEPTED tasks, so a task already submitted and awaiting review
        // does not stop the player accepting another.
        boolean holdsOne = StaffTaskManager.acceptedBy(player.m_20148_()) != null;
        String me = player.m_20148_().toString();
        List<List<String>> rows = new ArrayList<>();
        for (StaffTask t : merged.values()) {
            // acceptedBy holds the holder's UUID as a string and is reset to "" when a task is
            // released, so a plain string compare identifies the holder.
            boolean mine = me.equals(t.acceptedBy);
            StaffTask.Status status = t.status();
            // Matches the checks StaffTaskManager.accept makes (clocked in, OPEN, role allowed,
            // not already holding one) and additionally requires a shift role.
            boolean canAccept = clockedIn && !holdsOne && status == StaffTask.Status.OPEN
                    && t.isForRole(role) && role.isShift();
            boolean canComplete = mine && status == StaffTask.Status.ACCEPTED;
            boolean canJudge = review && status == StaffTask.Status.COMPLETED;
            List<String> roleLabels = new ArrayList<>();
            for (StaffRole r : t.roleList()) { roleLabels.add(r.display()); }
            // Fixed ten-column order; column 0, the short id, is what the client sends back as the
            // first argument of an action.
            rows.add(List.of(
                    StaffTaskManager.shortId(t),
                    t.title,
                    t.description,
                    status.name(),
                    t.acceptedByName == null ? "" : t.acceptedByName,
                    roleLabels.isEmpty() ? "Any" : String.join(", ", roleLabels),
                    Boolean.toString(canAccept),
                    Boolean.toString(canComplete),
                    Boolean.toString(canJudge),
                    t.lastDenialReason == null ? "" : t.lastDenialReason
            ));
        }
        return rows;
    }

    /**
     * Handle a button press. Every branch re-derives authority (role flags, clock-in, ownership)
     * from the server's own data, and the panel is always re-sent afterwards.
     */
    public static void handle(ServerPlayer player, String action, List<String> args) {
        if (!canUse(player)) return;
        StaffRole role = StaffRoster.roleOf(player.m_20148_());
        // A missing argument becomes "", which byShortId turns into null, so every task-based
        // branch below then does nothing.
        String id = args.isEmpty() ? "" : args.get(0);
        // An ambiguous prefix also yields null here.
        StaffTask task = StaffTaskManager.byShortId(id);

        switch (action) {
            case "accept" -> {
                // accept re-checks clock-in, status, role and the one-task limit itself; only a
                // refusal of an existing task produces the chat error.
                if (task != null && !StaffTaskManager.accept(player, task.id)) {
                    ChatOutputHandler.chatError(player, "You cannot take that task right now.");
                }
            }
            case "complete" -> {
                // markComplete returns false unless this player holds the task and it is ACCEPTED,
                // so reviewers are only pinged for a real submission.
                if (task != null && StaffTaskManager.markComplete(player.m_20148_(), task.id)) {
                    CommandStaff.notifyReviewers(task);
                }
            }
            case "drop" -> {
                // abandon quietly refuses when the player is not the holder; no message is shown.
                if (task != null) { StaffTaskManager.abandon(player.m_20148_(), task.id); }
            }
            case "approve" -> {
                // The review right is checked here because approve itself only checks that the
                // task is COMPLETED.
                if (task != null && role.canReview() && StaffTaskManager.approve(player, task.id)) {
                    tellWorker(task, true, player);
                }
            }
            case "deny" -> {
                // A missing reason is sent on as ""; deny trims it and stores it in
                // lastDenialReason, which tellWorker then reads.
                String reason = args.size() > 1 ? args.get(1) : "";
                if (task != null && role.canReview() && StaffTaskManager.deny(player, task.id, reason)) {
                    tellWorker(task, false, player);
                }
            }
            case "create" -> {
                // break only leaves the switch, so the panel is still re-sent below.
                if (!role.canAssignTasks()) { break; }
                String title = args.size() > 1 ? args.get(1) : "";
                String description = args.size() > 2 ? args.get(2) : "";
                String roleCsv = args.size() > 3 ? args.get(3) : "";
                if (title.isBlank()) {
                    ChatOutputHandler.chatError(player, "A task needs a title.");
                    break;
                }
                List<StaffRole> roles = new ArrayList<>();
                // Each comma-separated part is resolved by byLooseName and unresolved parts are
                // dropped; if none resolve, the task is created with no roles.
                for (String part : roleCsv.split(",")) {
                    StaffRole r = StaffRole.byLooseName(part);
                    if (r != null) { roles.add(r); }
                }
                StaffTaskManager.create(player, title, description, roles);
            }
            case "delete" -> {
                if (task != null && role.canAssignTasks()) { StaffTaskManager.delete(task.id, player); }
            }
            default -> {}
        }
        // Runs after every action, including unknown ones and refused ones, so the client always
        // ends up showing current server state.
        open(player);
    }

    private static void tellWorker(StaffTask task, boolean approved, ServerPlayer reviewer) {
        // The worker is looked up on the reviewer's server; if they are not online there, no
        // message is sent.
        MinecraftServer server = reviewer.m_20194_();
        UUID worker = task.acceptedById();
        // worker is null when the task has no recorded holder.
        if (server == null || worker == null) { return; }
        ServerPlayer target = server.m_6846_().m_11259_(worker);
        if (target == null) { return; }
        if (approved) {
            ChatOutputHandler.chatConfirmation(target,
                    "\"" + task.title + "\" was approved by " + reviewer.m_36316_().getName() + ".");
        } else {
            ChatOutputHandler.chatWarning(target,
                    "\"" + task.title + "\" was sent back by " + reviewer.m_36316_().getName()
                    + ": " + task.lastDenialReason);
        }
    }
}
