/*
 * Implements the /clockin and /clockout commands as two nested subclasses that differ only in
 * isClockIn and their alias. setExecution and processCommandPlayer both use isClockIn to pick a
 * direction, and processCommandPlayer passes the calling player to doClockIn or doClockOut.
 * Clock-in checks roster membership, then shift role, then current duty state before calling
 * StaffRoster.clockIn. Clock-out goes straight to StaffRoster.clockOut. Both paths report through
 * ChatOutputHandler and, on success, end with showWeeklyProgress.
 */
package net.bravotec.shuruisutilities.staff.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.staff.StaffGoalConfig;
import net.bravotec.shuruisutilities.staff.StaffGoalManager;
import net.bravotec.shuruisutilities.staff.StaffRole;
import net.bravotec.shuruisutilities.staff.StaffRoster;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/**
 * {@code /clockin} and {@code /clockout} — the self-reported on/off-duty switch. Only staff on
 * the roster with a shift role have anything to toggle.
 */
public abstract class CommandClock extends ShuruisUtilitiesCommandBuilder {

    protected CommandClock(final boolean enabled) {
        super(enabled);
    }

    /** Whether this instance clocks in (true) or out (false). */
    protected abstract boolean isClockIn();

    @Override
    public boolean canConsoleUseCommand() {
        // processCommandPlayer casts the source entity to ServerPlayer, so this must stay false.
        return false;
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        return DefaultPermissionLevel.ALL;
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // The "in"/"out" string goes through as params, but processCommandPlayer ignores it and
        // branches on isClockIn again.
        return baseBuilder.executes(ctx -> execute(ctx, isClockIn() ? "in" : "out"));
    }

    @Override
    public int processCommandPlayer(final CommandContext<CommandSourceStack> ctx, final String params) {
        // The cast relies on canConsoleUseCommand returning false, so that only players reach this
        // method.
        final ServerPlayer player = (ServerPlayer) ctx.getSource().m_81373_();
        return isClockIn() ? doClockIn(ctx, player) : doClockOut(ctx, player);
    }

    private int doClockIn(final CommandContext<CommandSourceStack> ctx, final ServerPlayer player) {
        // A null role means the player is not on the roster at all, which is checked before the
        // shift test.
        final StaffRole onRoster = StaffRoster.roleOf(player.m_20148_());
        if (onRoster == null) {
            ChatOutputHandler.chatError(ctx.getSource(), "You are not on the staff roster.");
            // Every path returns 1, even on error, so a failure shows only as the chat message and
            // not as the command result.
            return 1;
        }
        // Roles that are not shift roles are rejected here, so only shift roles reach
        // StaffRoster.clockIn.
        if (!onRoster.isShift()) {
            ChatOutputHandler.chatError(ctx.getSource(),
                    onRoster.display() + " does not clock in; your permissions are always active.");
            return 1;
        }
        if (StaffRoster.isClockedIn(player.m_20148_())) {
            ChatOutputHandler.chatError(ctx.getSource(), "You are already on duty.");
            return 1;
        }
        // The checks above are run first, yet clockIn can still return null, and that case is
        // reported as a failure.
        final StaffRole role = StaffRoster.clockIn(player);
        if (role == null) {
            ChatOutputHandler.chatError(ctx.getSource(), "Could not clock you in.");
            return 1;
        }
        ChatOutputHandler.chatConfirmation(ctx.getSource(),
                "Clocked in as " + role.display() + ". Your permissions and tag are active.");
        showWeeklyProgress(ctx, player, role);
        return 1;
    }

    /**
     * After a successful clock in/out, show staff where this week stands against the weekly goal.
     * A no-op when goals are off, the role is missing or not a shift role, or the role is exempt.
     */
    private void showWeeklyProgress(final CommandContext<CommandSourceStack> ctx, final ServerPlayer player, final StaffRole role) {
        // Any one of these conditions skips the message; a null role is tested before isShift is
        // called on it.
        if (!StaffGoalConfig.enabled || role == null || !role.isShift() || StaffGoalConfig.isExempt(role)) {
            return;
        }
        // The week total is formatted by hoursMinutes and compared with the configured goalHours,
        // which are shown as whole hours.
        final long week = StaffRoster.currentWeekMillis(player.m_20148_());
        ChatOutputHandler.chatNotification(ctx.getSource(), "This week on duty: "
                + StaffGoalManager.hoursMinutes(week) + " of your "
                + StaffGoalConfig.goalHours + "h weekly goal.");
    }

    private int doClockOut(final CommandContext<CommandSourceStack> ctx, final ServerPlayer player) {
        // The shift length is read before clockOut, so the message reports the shift that this
        // call closes.
        final long shift = StaffRoster.currentShiftMillis(player.m_20148_());
        final StaffRole role = StaffRoster.clockOut(player.m_20148_(), true);
        // A null role from clockOut is reported as the player not being on duty, so no separate
        // duty check runs first.
        if (role == null) {
            ChatOutputHandler.chatError(ctx.getSource(), "You are not on duty.");
            return 1;
        }
        ChatOutputHandler.chatConfirmation(ctx.getSource(), "Clocked out after "
                + CommandStaff.duration(shift) + ". Total: "
                + CommandStaff.duration(StaffRoster.totalClockedMillis(player.m_20148_())));
        showWeeklyProgress(ctx, player, role);
        return 1;
    }

    public static class In extends CommandClock {
        public In(final boolean enabled) {
            super(enabled);
        }

        @Override
        protected boolean isClockIn() {
            return true;
        }

        @Override
        public @NotNull String getPrimaryAlias() {
            return "clockin";
        }
    }

    public static class Out extends CommandClock {
        public Out(final boolean enabled) {
            super(enabled);
        }

        @Override
        protected boolean isClockIn() {
            return false;
        }

        @Override
        public @NotNull String getPrimaryAlias() {
            return "clockout";
        }
    }
}
