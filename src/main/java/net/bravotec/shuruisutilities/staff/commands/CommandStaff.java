/*
 * Builds the /staff command tree and turns each subcommand into calls on the staff roster, the
 * task board, the weekly-goal settings and shard data, with every outcome reported as chat lines.
 * setExecution gives each branch a fixed key string, and processCommandPlayer and
 * processCommandConsole switch on that key to pick a private handler. Handlers check roster role
 * or permission nodes first, then read or change state held in StaffRoster and StaffTaskManager.
 * Every branch returns 1, whether it succeeded or not. Completing or reviewing a task also
 * messages online reviewers or the worker.
 */
package net.bravotec.shuruisutilities.staff.commands;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.shard.ShardStaff;
import net.bravotec.shuruisutilities.staff.StaffGoalConfig;
import net.bravotec.shuruisutilities.staff.StaffGoalManager;
import net.bravotec.shuruisutilities.staff.StaffRole;
import net.bravotec.shuruisutilities.staff.StaffRoster;
import net.bravotec.shuruisutilities.staff.StaffTask;
import net.bravotec.shuruisutilities.staff.StaffTaskManager;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/**
 * Command builder for /staff. Failures are sent as chat errors rather than thrown or signalled
 * through the return value, so callers always see a result of 1.
 */
public class CommandStaff extends ShuruisUtilitiesCommandBuilder {

    public CommandStaff(boolean enabled) {
        super(enabled);
    }

    @Override
    public @NotNull String getPrimaryAlias() {
        return "staff";
    }

    @Override
    public boolean canConsoleUseCommand() {
        // The console is accepted here, but processCommandConsole handles only the list, add and
        // remove keys and answers everything else with an error.
        return true;
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        // Open to every player at this level, so access is decided inside each handler by roster
        // role or by the su.staff.review and su.staff.admin nodes.
        return DefaultPermissionLevel.ALL;
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // Each literal hands execute a key that matches a case in the two process methods. status
        // with a player argument uses the separate key "statusof". The task argument is a single
        // word matched by short id. deny takes the rest of the line as its reason. addtask reads
        // roles as one string, which may be quoted, and then the greedy text.
        return baseBuilder
                // Your own standing.
                .then(Commands.m_82127_("status").executes(c -> execute(c, "status"))
                        // Another worker's standing, for reviewers.
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .executes(c -> execute(c, "statusof"))))
                .then(Commands.m_82127_("clockin").executes(c -> execute(c, "clockin")))
                .then(Commands.m_82127_("clockout").executes(c -> execute(c, "clockout")))
                // The roster and running hours, for players and for the console.
                .then(Commands.m_82127_("list").executes(c -> execute(c, "list")))
                .then(Commands.m_82127_("tasks").executes(c -> execute(c, "tasks")))
                .then(Commands.m_82127_("review").executes(c -> execute(c, "review")))
                .then(Commands.m_82127_("accept")
                        .then(Commands.m_82129_("task", StringArgumentType.word())
                                .executes(c -> execute(c, "accept"))))
                .then(Commands.m_82127_("drop")
                        .then(Commands.m_82129_("task", StringArgumentType.word())
                                .executes(c -> execute(c, "drop"))))
                .then(Commands.m_82127_("complete")
                        .then(Commands.m_82129_("task", StringArgumentType.word())
                                .executes(c -> execute(c, "complete"))))
                .then(Commands.m_82127_("approve")
                        .then(Commands.m_82129_("task", StringArgumentType.word())
                                .executes(c -> execute(c, "approve"))))
                .then(Commands.m_82127_("deny")
                        .then(Commands.m_82129_("task", StringArgumentType.word())
                                .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                        .executes(c -> execute(c, "deny")))))
                .then(Commands.m_82127_("addtask")
                        .then(Commands.m_82129_("roles", StringArgumentType.string())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(roleNames(), b))
                                .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                        .executes(c -> execute(c, "addtask")))))
                .then(Commands.m_82127_("deltask")
                        .then(Commands.m_82129_("task", StringArgumentType.word())
                                .executes(c -> execute(c, "deltask"))))
                .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .then(Commands.m_82129_("role", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82970_(roleNames(), b))
                                        .executes(c -> execute(c, "add")))))
                .then(Commands.m_82127_("remove")
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .executes(c -> execute(c, "remove"))));
    }

    /**
     * Collects group() of every StaffRole in enum order. The result feeds tab completion for
     * addtask and add, and the lists of valid names in their error messages.
     */
    private static List<String> roleNames() {
        List<String> out = new ArrayList<>();
        for (StaffRole r : StaffRole.values()) out.add(r.group());
        return out;
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params)
            throws CommandSyntaxException {
        // The cast assumes the source is a player; console sources go through
        // processCommandConsole instead.
        ServerPlayer player = (ServerPlayer) ctx.getSource().m_81373_();
        // Only the drop and complete handlers take the bare UUID; the others take the player and
        // read its UUID themselves.
        UUID id = player.m_20148_();

        // Both approve and deny go to approve(), and the boolean picks which StaffTaskManager call
        // is made.
        return switch (params) {
            case "status" -> status(ctx, player);
            case "statusof" -> statusOf(ctx, player);
            case "clockin" -> clockIn(ctx, player);
            case "clockout" -> clockOut(ctx, player);
            case "list" -> roster(ctx, player);
            case "tasks" -> tasks(ctx, player);
            case "review" -> review(ctx, player);
            case "accept" -> accept(ctx, player);
            case "drop" -> drop(ctx, id);
            case "complete" -> complete(ctx, id);
            case "approve" -> approve(ctx, player, true);
            case "deny" -> approve(ctx, player, false);
            case "addtask" -> addTask(ctx, player);
            case "deltask" -> delTask(ctx, player);
            case "add" -> add(ctx, player);
            case "remove" -> remove(ctx, player);
            // Every key registered in setExecution has a case above, so this only catches a key
            // added there without a matching case here.
            default -> {
                ChatOutputHandler.chatError(ctx.getSource(), "Unknown /staff subcommand.");
                yield 1;
            }
        };
    }

    @Override
    public int processCommandConsole(CommandContext<CommandSourceStack> ctx, String params)
            throws CommandSyntaxException {
        // From the console only the roster view and roster changes work.
        return switch (params) {
            // A null viewer skips the role and permission gate in roster. add and remove still
            // check su.staff.admin on the source itself.
            case "list" -> roster(ctx, null);
            case "add" -> add(ctx, null);
            case "remove" -> remove(ctx, null);
            default -> {
                ChatOutputHandler.chatError(ctx.getSource(), "From the console only /staff list, add and remove work.");
                yield 1;
            }
        };
    }

    /** Your own standing, hours, and shift state. */
    private int status(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        // Only the caller's own UUID is used; statusOf shows the same lines for other players.
        UUID id = player.m_20148_();
        StaffRole role = StaffRoster.roleOf(id);
        // Players who are not on the roster get an error and no figures.
        if (role == null) {
            ChatOutputHandler.chatError(ctx.getSource(), "You are not on the staff roster.");
            return 1;
        }
        StaffRoster.record(id);

        // While on duty, the role line includes the length of the current shift, e.g. "…, on duty
        // for 1h 5m".
        ChatOutputHandler.chatNotification(ctx.getSource(), role.display()
                + (StaffRoster.isClockedIn(id)
                        ? ", on duty for " + duration(StaffRoster.currentShiftMillis(id))
                        : ", off duty"));
        ChatOutputHandler.chatNotification(ctx.getSource(), "Total on duty: "
                + duration(StaffRoster.totalClockedMillis(id))
                + " over " + StaffRoster.networkSessions(id) + " shift(s)");
        ChatOutputHandler.chatNotification(ctx.getSource(), "Tasks completed: "
                + StaffRoster.networkTasksCompleted(id) + ", approved: "
                + StaffRoster.networkTasksApproved(id));
        // Adds the weekly line only when the role and the goal settings call for it.
        showWeeklyGoal(ctx, id, role);
        return 1;
    }

    /**
     * The weekly-goal line for a shift worker. Exempt roles see nothing, and
     * nothing is shown while the goal is disabled.
     */
    private void showWeeklyGoal(CommandContext<CommandSourceStack> ctx, UUID id, StaffRole role) {
        // Three gates in order: the goal switched off, then no role or a role without shifts, then
        // a role marked exempt. Any one of them hides the line.
        if (!StaffGoalConfig.enabled) return;
        if (role == null || !role.isShift() || StaffGoalConfig.isExempt(role)) return;
        // The weekly total is formatted by StaffGoalManager.hoursMinutes rather than by duration
        // below, so its format can differ from the other lines.
        long week = StaffRoster.currentWeekMillis(id);
        ChatOutputHandler.chatNotification(ctx.getSource(),
                "This week on duty: " + StaffGoalManager.hoursMinutes(week)
                        + " of the " + StaffGoalConfig.goalHours + "h weekly goal");
    }

    /** Anyone's standing, for reviewers. */
    private int statusOf(CommandContext<CommandSourceStack> ctx, ServerPlayer viewer)
            throws CommandSyntaxException {
        // The reviewer check comes before the argument is resolved, so a caller who may not review
        // gets no information about the targets.
        if (!canReview(viewer)) {
            ChatOutputHandler.chatError(ctx.getSource(), "You may not check other staff members.");
            return 1;
        }
        // The argument can resolve to several profiles; each one is reported in turn.
        for (GameProfile target : GameProfileArgument.m_94590_(ctx, "player")) {
            UUID id = target.getId();
            StaffRole role = StaffRoster.roleOf(id);
            // A target that is not on the roster is reported, and the loop moves on to the
            // remaining targets.
            if (role == null) {
                ChatOutputHandler.chatError(ctx.getSource(),
                        target.getName() + " is not on the staff roster.");
                continue;
            }
            // The returned record supplies the local last clock-out and the review flag used
            // below.
            StaffRoster.Record r = StaffRoster.record(id);
            ChatOutputHandler.chatNotification(ctx.getSource(), target.getName() + " - "
                    + role.display()
                    + (StaffRoster.isClockedIn(id)
                            ? ", on duty for " + duration(StaffRoster.currentShiftMillis(id))
                            : ", off duty"));
            ChatOutputHandler.chatNotification(ctx.getSource(), "Total on duty: "
                    + duration(StaffRoster.totalClockedMillis(id))
                    + " over " + StaffRoster.networkSessions(id) + " shift(s)");
            ChatOutputHandler.chatNotification(ctx.getSource(), "Tasks completed: "
                    + StaffRoster.networkTasksCompleted(id) + ", approved: "
                    + StaffRoster.networkTasksApproved(id));
            showWeeklyGoal(ctx, id, role);
            ChatOutputHandler.chatNotification(ctx.getSource(),
                    "Last shift ended: " + since(Math.max(r.lastClockOut, ShardStaff.remoteLastClockOut(id))));
            // The flag comes from the roster record; this view only displays it.
            if (r.flaggedForReview) {
                ChatOutputHandler.chatWarning(ctx.getSource(),
                        "Flagged: inactive over 7 days, too senior to be removed automatically.");
            }
            // A null result means the target holds no task, and the line is left out.
            StaffTask held = StaffTaskManager.acceptedBy(id);
            if (held != null) {
                ChatOutputHandler.chatNotification(ctx.getSource(), "Holding: " + held.title);
            }
        }
        return 1;
    }

    /**
     * Renders a past epoch timestamp as an age. For example, a value 90,000 ms before now gives
     * "1m ago".
     */
    private static String since(long timestamp) {
        // Zero or a negative value marks a shift that never ended and is shown as "never" instead
        // of an age.
        if (timestamp <= 0) return "never";
        return duration(System.currentTimeMillis() - timestamp) + " ago";
    }

    private int clockIn(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        UUID id = player.m_20148_();
        // Checks run in order: on the roster, a role that works in shifts, not already on duty.
        // Each check has its own message, which avoids the generic failure below.
        StaffRole onRoster = StaffRoster.roleOf(id);
        if (onRoster == null) {
            ChatOutputHandler.chatError(ctx.getSource(), "You are not on the staff roster.");
            return 1;
        }
        if (!onRoster.isShift()) {
            ChatOutputHandler.chatError(ctx.getSource(), onRoster.display()
                    + " does not clock in; your permissions are always active.");
            return 1;
        }
        if (StaffRoster.isClockedIn(id)) {
            ChatOutputHandler.chatError(ctx.getSource(), "You are already on duty.");
            return 1;
        }
        // clockIn can still return null after the checks pass, and that case gets the generic
        // error.
        StaffRole role = StaffRoster.clockIn(player);
        if (role == null) {
            ChatOutputHandler.chatError(ctx.getSource(), "Could not clock you in.");
            return 1;
        }
        ChatOutputHandler.chatConfirmation(ctx.getSource(),
                "Clocked in as " + role.display() + ". Your permissions and tag are active.");
        return 1;
    }

    private int clockOut(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        UUID id = player.m_20148_();
        // Read before clockOut so the message reports the shift as it stood just before it was
        // ended.
        long shift = StaffRoster.currentShiftMillis(id);
        // A null role is taken to mean the player was not on duty, and nothing is reported as
        // clocked.
        StaffRole role = StaffRoster.clockOut(id, true);
        if (role == null) {
            ChatOutputHandler.chatError(ctx.getSource(), "You are not on duty.");
            return 1;
        }
        ChatOutputHandler.chatConfirmation(ctx.getSource(), "Clocked out after " + duration(shift)
                + ". Total: " + duration(StaffRoster.totalClockedMillis(id)));
        return 1;
    }

    private int roster(CommandContext<CommandSourceStack> ctx, ServerPlayer viewer) {
        // Players need review rights or su.staff.admin. The console, with a null viewer, always
        // passes.
        if (viewer != null && !canReview(viewer)
                && !hasPermission(ctx.getSource(), "su.staff.admin")) {
            ChatOutputHandler.chatError(ctx.getSource(), "You may not view the staff roster.");
            return 1;
        }
        // all() is read a second time for the loop below, so an empty roster gets a single message
        // instead of silence.
        if (StaffRoster.all().isEmpty()) {
            ChatOutputHandler.chatNotification(ctx.getSource(), "Nobody is on the staff roster.");
            return 1;
        }
        // Keys are UUID strings; each line shows duty state, name, role, total time, approvals and
        // the inactivity flag.
        for (Map.Entry<String, StaffRoster.Record> e : StaffRoster.all().entrySet()) {
            StaffRoster.Record r = e.getValue();
            UUID id;
            try {
                // Keys that do not parse as a UUID are skipped silently.
                id = UUID.fromString(e.getKey());
            } catch (IllegalArgumentException ex) {
                continue;
            }
            StaffRole role = StaffRoster.roleOf(id);
            // Records whose UUID no longer maps to a role are left out of the listing.
            if (role == null) continue;
            ChatOutputHandler.chatNotification(ctx.getSource(),
                    (StaffRoster.isClockedIn(id) ? "[on] " : "[off] ")
                            + r.name + " - " + role.display()
                            + " - " + duration(StaffRoster.totalClockedMillis(id))
                            + " - " + StaffRoster.networkTasksApproved(id) + " approved"
                            + (r.flaggedForReview ? " - FLAGGED, inactive over 7 days" : ""));
        }
        return 1;
    }

    private int add(CommandContext<CommandSourceStack> ctx, ServerPlayer actor)
            throws CommandSyntaxException {
        // Roster changes need su.staff.admin for players and for the console alike.
        if (!hasPermission(ctx.getSource(), "su.staff.admin")) {
            ChatOutputHandler.chatError(ctx.getSource(), "You may not change the staff roster.");
            return 1;
        }
        // Profiles are resolved before the role is validated, so an unknown player name raises a
        // syntax error ahead of an unknown role.
        Collection<GameProfile> profiles = GameProfileArgument.m_94590_(ctx, "player");
        // byLooseName returns null for an unrecognised name; the error then lists the valid group
        // names from roleNames().
        StaffRole role = StaffRole.byLooseName(StringArgumentType.getString(ctx, "role"));
        if (role == null) {
            ChatOutputHandler.chatError(ctx.getSource(), "Unknown role. One of: "
                    + String.join(", ", roleNames()));
            return 1;
        }
        // Every resolved profile gets the same role, with one confirmation line each.
        for (GameProfile p : profiles) {
            StaffRoster.grant(p.getId(), p.getName(), role);
            ChatOutputHandler.chatConfirmation(ctx.getSource(),
                    p.getName() + " is now " + role.display()
                            + (role.isShift() ? ". They must /clockin to receive it." : "."));
        }
        return 1;
    }

    private int remove(CommandContext<CommandSourceStack> ctx, ServerPlayer actor)
            throws CommandSyntaxException {
        if (!hasPermission(ctx.getSource(), "su.staff.admin")) {
            ChatOutputHandler.chatError(ctx.getSource(), "You may not change the staff roster.");
            return 1;
        }
        // Players not on the roster are reported, and the rest of the targets are still processed.
        for (GameProfile p : GameProfileArgument.m_94590_(ctx, "player")) {
            if (!StaffRoster.isStaff(p.getId())) {
                ChatOutputHandler.chatError(ctx.getSource(), p.getName() + " is not on the roster.");
                continue;
            }
            StaffRoster.revoke(p.getId());
            ChatOutputHandler.chatConfirmation(ctx.getSource(),
                    p.getName() + " has been removed from the roster.");
        }
        return 1;
    }

    private int tasks(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        StaffRole role = StaffRoster.roleOf(player.m_20148_());
        if (role == null) {
            ChatOutputHandler.chatError(ctx.getSource(), "You are not on the staff roster.");
            return 1;
        }
        // Which tasks count as visible is decided by StaffTaskManager from the UUID and the role.
        List<StaffTask> visible = StaffTaskManager.visibleTo(player.m_20148_(), role);
        if (visible.isEmpty()) {
            ChatOutputHandler.chatNotification(ctx.getSource(), "No tasks for you right now.");
            return 1;
        }
        for (StaffTask t : visible) {
            // Each line is the short id, then the lower-cased status name, then the title, e.g.
            // "a1b2  [open]  Fix spawn".
            ChatOutputHandler.chatNotification(ctx.getSource(),
                    StaffTaskManager.shortId(t) + "  [" + t.status().name().toLowerCase(Locale.ROOT) + "]  " + t.title);
        }
        return 1;
    }

    private int accept(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        // A null result covers both no match and an ambiguous short id, hence the "single task"
        // wording.
        StaffTask task = StaffTaskManager.byShortId(StringArgumentType.getString(ctx, "task"));
        if (task == null) {
            ChatOutputHandler.chatError(ctx.getSource(), "No single task matches that id.");
            return 1;
        }
        // The task is looked up first, so an unknown id is reported even to someone who is off
        // duty.
        if (!StaffRoster.isClockedIn(player.m_20148_())) {
            ChatOutputHandler.chatError(ctx.getSource(), "Clock in before taking a task.");
            return 1;
        }
        // accept can refuse for more than one reason, and this message names the likely ones
        // without telling them apart.
        if (!StaffTaskManager.accept(player, task.id)) {
            ChatOutputHandler.chatError(ctx.getSource(),
                    "You cannot take that task; it may already be taken, or you may already hold one.");
            return 1;
        }
        ChatOutputHandler.chatConfirmation(ctx.getSource(), "Accepted: " + task.title);
        return 1;
    }

    private int drop(CommandContext<CommandSourceStack> ctx, UUID id) {
        StaffTask task = StaffTaskManager.byShortId(StringArgumentType.getString(ctx, "task"));
        // An unknown id and a refusal from abandon share one error message.
        if (task == null || !StaffTaskManager.abandon(id, task.id)) {
            ChatOutputHandler.chatError(ctx.getSource(), "That is not a task you are holding.");
            return 1;
        }
        ChatOutputHandler.chatConfirmation(ctx.getSource(), "Put back on the board: " + task.title);
        return 1;
    }

    private int complete(CommandContext<CommandSourceStack> ctx, UUID id) {
        StaffTask task = StaffTaskManager.byShortId(StringArgumentType.getString(ctx, "task"));
        // Same pattern as drop: an unknown id and a refusal from markComplete give the same error.
        if (task == null || !StaffTaskManager.markComplete(id, task.id)) {
            ChatOutputHandler.chatError(ctx.getSource(), "That is not a task you are holding.");
            return 1;
        }
        ChatOutputHandler.chatConfirmation(ctx.getSource(), "Marked complete, waiting on review: " + task.title);
        // Reviewers are told only after markComplete succeeds.
        notifyReviewers(task);
        return 1;
    }

    private int review(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        if (!canReview(player)) {
            ChatOutputHandler.chatError(ctx.getSource(), "You may not review completed tasks.");
            return 1;
        }
        // Each entry is listed with its short id and the name of the worker who accepted it.
        List<StaffTask> awaiting = StaffTaskManager.awaitingReview();
        if (awaiting.isEmpty()) {
            ChatOutputHandler.chatNotification(ctx.getSource(), "Nothing is waiting on review.");
            return 1;
        }
        for (StaffTask t : awaiting) {
            ChatOutputHandler.chatNotification(ctx.getSource(),
                    StaffTaskManager.shortId(t) + "  " + t.acceptedByName + "  " + t.title);
        }
        return 1;
    }

    /**
     * The approve flag chooses between StaffTaskManager.approve and deny; both need review rights
     * and a task found by short id.
     */
    private int approve(CommandContext<CommandSourceStack> ctx, ServerPlayer player, boolean approve) {
        if (!canReview(player)) {
            ChatOutputHandler.chatError(ctx.getSource(), "You may not review completed tasks.");
            return 1;
        }
        StaffTask task = StaffTaskManager.byShortId(StringArgumentType.getString(ctx, "task"));
        if (task == null) {
            ChatOutputHandler.chatError(ctx.getSource(), "No single task matches that id.");
            return 1;
        }
        // The reason argument is read only in the deny branch. The approve branch has no such
        // argument, and Brigadier's getString throws when it is asked for an argument that is
        // absent.
        boolean ok = approve
                ? StaffTaskManager.approve(player, task.id)
                : StaffTaskManager.deny(player, task.id, StringArgumentType.getString(ctx, "reason"));
        if (!ok) {
            ChatOutputHandler.chatError(ctx.getSource(), "That task is not waiting on review.");
            return 1;
        }
        ChatOutputHandler.chatConfirmation(ctx.getSource(), (approve ? "Approved: " : "Sent back: ") + task.title);
        // The worker is told only after the review call succeeds.
        tellWorker(task, approve, player);
        return 1;
    }

    private int addTask(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        // Checked against canAssign, which looks at role.canAssignTasks() or the su.staff.review
        // node.
        if (!canAssign(player)) {
            ChatOutputHandler.chatError(ctx.getSource(), "You may not write staff tasks.");
            return 1;
        }
        List<StaffRole> roles = new ArrayList<>();
        String rolesArg = StringArgumentType.getString(ctx, "roles");
        // "any", in any letter case, leaves the role list empty. Anything else is split on commas,
        // e.g. "mod,admin" becomes two lookups.
        if (!"any".equalsIgnoreCase(rolesArg)) {
            // The first unknown part aborts the whole command before any task is created.
            for (String part : rolesArg.split(",")) {
                StaffRole r = StaffRole.byLooseName(part);
                if (r == null) {
                    ChatOutputHandler.chatError(ctx.getSource(), "Unknown role: " + part
                            + ". Use 'any' or a comma separated list of: " + String.join(", ", roleNames()));
                    return 1;
                }
                roles.add(r);
            }
        }
        // "Title | description" splits the two, just a title keeps an empty body.
        String text = StringArgumentType.getString(ctx, "text");
        // Only the first '|' splits: "Fix spawn | portal | again" gives the title "Fix spawn" and
        // the description "portal | again".
        int split = text.indexOf('|');
        String title = split < 0 ? text.trim() : text.substring(0, split).trim();
        String description = split < 0 ? "" : text.substring(split + 1).trim();
        // The roles list goes to create as it stands, empty when "any" was given.
        StaffTask task = StaffTaskManager.create(player, title, description, roles);
        ChatOutputHandler.chatConfirmation(ctx.getSource(),
                "Task " + StaffTaskManager.shortId(task) + " created: " + title);
        return 1;
    }

    private int delTask(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        if (!canAssign(player)) {
            ChatOutputHandler.chatError(ctx.getSource(), "You may not remove staff tasks.");
            return 1;
        }
        StaffTask task = StaffTaskManager.byShortId(StringArgumentType.getString(ctx, "task"));
        // A null lookup and a refusal from delete both end in the same "no single task" message.
        if (task == null || !StaffTaskManager.delete(task.id, player)) {
            ChatOutputHandler.chatError(ctx.getSource(), "No single task matches that id.");
            return 1;
        }
        ChatOutputHandler.chatConfirmation(ctx.getSource(), "Deleted: " + task.title);
        return 1;
    }

    /** Roles that may review, or anyone holding the review permission node. */
    private boolean canReview(ServerPlayer player) {
        // Two routes grant review: a roster role whose canReview() is true, or the su.staff.review
        // node on the player's source.
        StaffRole role = StaffRoster.roleOf(player.m_20148_());
        return (role != null && role.canReview())
                || hasPermission(player.m_20203_(), "su.staff.review");
    }

    /**
     * A roster role that can assign tasks, or the su.staff.review node, allows writing and
     * deleting tasks.
     */
    private boolean canAssign(ServerPlayer player) {
        StaffRole role = StaffRoster.roleOf(player.m_20148_());
        return (role != null && role.canAssignTasks())
                || hasPermission(player.m_20203_(), "su.staff.review");
    }

    /**
     * Public and static, so other code can reach it as well; complete() calls it after a task is
     * marked done.
     */
    public static void notifyReviewers(StaffTask task) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Without a running server there is no one to notify, and the method returns quietly.
        if (server == null) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            StaffRole role = StaffRoster.roleOf(p.m_20148_());
            // Only online players whose roster role can review are told. Holders of the
            // su.staff.review node without such a role get no message, although canReview would
            // accept them.
            if (role != null && role.canReview()) {
                ChatOutputHandler.chatNotification(p, ChatFormatting.YELLOW + task.acceptedByName
                        + ChatFormatting.GRAY + " finished \"" + task.title + "\". /staff review");
            }
        }
    }

    private static void tellWorker(StaffTask task, boolean approved, ServerPlayer reviewer) {
        // The worker is found by the task's accepted-by UUID; a task with no recorded worker ends
        // the method.
        UUID worker = task.acceptedById();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (worker == null || server == null) return;
        ServerPlayer p = server.m_6846_().m_11259_(worker);
        // A worker who is offline gets nothing; this method keeps no message for later.
        if (p == null) return;
        if (approved) {
            ChatOutputHandler.chatConfirmation(p, "\"" + task.title + "\" was approved by "
                    + reviewer.m_36316_().getName() + ".");
        } else {
            // The warning quotes the task's stored lastDenialReason, which deny has just set from
            // the reason argument.
            ChatOutputHandler.chatWarning(p, "\"" + task.title + "\" was sent back by "
                    + reviewer.m_36316_().getName() + ": " + task.lastDenialReason);
        }
    }

    /**
     * Formats a span of milliseconds at the coarsest useful unit. 3,725,000 ms gives 62 minutes,
     * so "1h 2m"; 3,600,000 gives "1h 0m"; 45,000 gives "45s".
     */
    static String duration(long millis) {
        long minutes = millis / 60_000;
        long hours = minutes / 60;
        minutes %= 60;
        // Minutes are reduced modulo 60 only after hours are taken, so 125 minutes gives "2h 5m".
        if (hours > 0) return hours + "h " + minutes + "m";
        if (minutes > 0) return minutes + "m";
        // Spans under a minute fall through to whole seconds; 999 ms or less prints "0s".
        return (millis / 1000) + "s";
    }
}
