/*
 * Wires the staff module into Forge events. At server start it registers the staff and clock
 * commands, declares permissions and loads the roster, task and goal data. Once the server has
 * started it repairs open shifts, and on stop it closes every open shift and saves all three
 * stores. On login it refreshes the roster name and sends duty, review and goal notices to staff,
 * and on logout it clocks the player out. Two tick countdowns drive a periodic flush of open
 * shifts and a slower pass that evaluates weekly goals, sweeps inactive members and reports the
 * results to reviewers who are online.
 */
package net.bravotec.shuruisutilities.staff;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.KeyGate;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;
import net.bravotec.shuruisutilities.staff.commands.CommandClock;
import net.bravotec.shuruisutilities.staff.commands.CommandStaff;
import net.bravotec.shuruisutilities.util.events.SUModuleEvent;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

@SUModule(
        name = "Staff",
        parentMod = ShuruisUtilities.class,
        canDisable = true,
        defaultModule = true,
        version = 1
)
public class ModuleStaff {

    public static final String PERM = "su.staff";
    public static final String PERM_CLOCK = "su.staff.clock";
    public static final String PERM_ADMIN = "su.staff.admin";
    public static final String PERM_REVIEW = "su.staff.review";

    // Inactivity sweep cadence: every 10 minutes at 20 ticks per second.
    private static final int SWEEP_INTERVAL_TICKS = 200 * 60;
    /**
     * Counts down once per END-phase server tick. Starting at 12000, the first sweep runs on the
     * 12000th tick and then once every 12000 ticks.
     */
    private int sweepCountdown = SWEEP_INTERVAL_TICKS;

    // Open-shift flush cadence: every 2 minutes at 20 ticks per second.
    private static final int HEARTBEAT_INTERVAL_TICKS = 20 * 60 * 2;
    /**
     * Uses the same countdown scheme as the sweep and fires on every 2400th END tick.
     */
    private int heartbeatCountdown = HEARTBEAT_INTERVAL_TICKS;

    public ModuleStaff() {
        // Registering this instance lets its @SubscribeEvent methods receive events, so both tick
        // counters live on this one object.
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        // Unless KeyGate.unlocked() returns true, none of the three commands are registered, but
        // the other handlers still run.
        if (!KeyGate.unlocked()) return;
        SUCommandManager.registerCommand(new CommandStaff(true), event.getDispatcher());
        SUCommandManager.registerCommand(new CommandClock.In(true), event.getDispatcher());
        SUCommandManager.registerCommand(new CommandClock.Out(true), event.getDispatcher());
    }

    @SubscribeEvent
    public void serverStarting(SUModuleEvent.SUModuleServerStartingEvent event) {
        APIRegistry.perms.registerPermissionDescription(PERM, "Staff shifts and tasks");
        APIRegistry.perms.registerPermission(PERM_CLOCK, DefaultPermissionLevel.NONE,
                "Clock in and out of a staff shift");
        APIRegistry.perms.registerPermission(PERM_ADMIN, DefaultPermissionLevel.OP,
                "Add and remove staff roster entries");
        APIRegistry.perms.registerPermission(PERM_REVIEW, DefaultPermissionLevel.OP,
                "Write staff tasks and review completed ones");
        // Loading here, in the starting event, puts the data in place before the reconciliation in
        // serverStarted runs.
        StaffRoster.load();
        StaffTaskManager.load();
        StaffGoalManager.load();
    }

    @SubscribeEvent
    public void serverStarted(SUModuleEvent.SUModuleServerStartedEvent event) {
        // Recover shifts left open by a crash before reconciling the roster.
        StaffRoster.reconcileCrashedShifts();
        StaffRoster.reconcileOnBoot();
    }

    @SubscribeEvent
    public void serverStopping(SUModuleEvent.SUModuleServerStoppingEvent event) {
        // Close every open shift cleanly at shutdown.
        for (UUID id : StaffRoster.clockedIn()) {
            // Saving comes after this loop, so whatever clockOut changed for each open shift is
            // written out.
            StaffRoster.clockOut(id, false);
        }
        StaffRoster.save();
        StaffTaskManager.save();
        StaffGoalManager.save();
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        StaffRole role = StaffRoster.roleOf(player.m_20148_());
        // Players with no roster role skip all of the login handling below.
        if (role == null) return;

        // Refresh the cached name.
        StaffRoster.Record record = StaffRoster.record(player.m_20148_());
        if (record != null) {
            record.name = player.m_36316_().getName();
            // The roster is saved on every staff login, even when the name has not changed.
            StaffRoster.save();
        }

        if (role.isShift()) {
            ChatOutputHandler.chatNotification(player,
                    "" + ChatFormatting.GRAY + "You are on the roster as "
                            + ChatFormatting.WHITE + role.display() + ChatFormatting.GRAY
                            + ". Run /clockin to go on duty.");
        }

        // Send the duty HUD state.
        PacketStaffHud.push(player);

        if (role.canReview()) {
            notifyPendingWork(player);
        }

        // Exempt roles receive their queued weekly goal notices.
        if (StaffGoalConfig.enabled && StaffGoalConfig.isExempt(role)) {
            // Both conditions must hold: the goal system is enabled and the role is exempt. These
            // are the same exempt members that StaffGoalManager queues notices for.
            StaffGoalManager.deliverNotices(player);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Called for every departing player, roster member or not, with the same false flag that
        // is used at shutdown.
        StaffRoster.clockOut(player.m_20148_(), false);
    }

    private void notifyPendingWork(ServerPlayer player) {
        List<StaffTask> awaiting = StaffTaskManager.awaitingReview();
        List<StaffRoster.SweepResult> flagged = StaffRoster.pendingManualReview();
        // If no task awaits review and no member is flagged, the reviewer gets no message at all.
        if (awaiting.isEmpty() && flagged.isEmpty()) return;

        if (!awaiting.isEmpty()) {
            // Sends one summary line for all tasks, worded by count: 1 gives "1 completed task"
            // and 3 gives "3 completed tasks".
            ChatOutputHandler.chatNotification(player,
                    "" + ChatFormatting.YELLOW + awaiting.size() + ChatFormatting.GRAY
                            + " completed task" + (awaiting.size() == 1 ? "" : "s")
                            + " waiting on your review. /staff review");
        }
        for (StaffRoster.SweepResult r : flagged) {
            ChatOutputHandler.chatNotification(player,
                    "" + ChatFormatting.GOLD + r.name() + ChatFormatting.GRAY + " ("
                            + r.role().display() + ") has not clocked in for over a week "
                            + "and is too senior to be removed automatically.");
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Counting only in the END phase means each server tick decrements each counter exactly
        // once.
        if (event.phase != TickEvent.Phase.END) return;

        // Flush open shifts into their record.
        if (--heartbeatCountdown <= 0) {
            heartbeatCountdown = HEARTBEAT_INTERVAL_TICKS;
            // The heartbeat check comes before the early return for the sweep, so flushing
            // continues on ticks when no sweep is due.
            StaffRoster.flushOpenShifts();
        }

        if (--sweepCountdown > 0) return;
        // The countdown is reset before any work, so the next sweep stays 12000 ticks away even if
        // this pass returns early.
        sweepCountdown = SWEEP_INTERVAL_TICKS;

        // Weekly-goal evaluation.
        MinecraftServer goalServer = ServerLifecycleHooks.getCurrentServer();
        if (goalServer != null) {
            // Goal evaluation runs ahead of the inactivity sweep, so the early return when the
            // sweep finds nothing does not skip it.
            StaffGoalManager.evaluate(goalServer);
        }

        List<StaffRoster.SweepResult> results = StaffRoster.sweepInactive();
        if (results.isEmpty()) return;

        // Log every action the sweep took.
        for (StaffRoster.SweepResult r : results) {
            if (r.removed()) {
                LoggingHandler.sulog.info("[Staff] {} ({}) removed from the roster after 7 days without a shift",
                        r.name(), r.role().group());
            } else {
                LoggingHandler.sulog.info("[Staff] {} ({}) flagged for manual review after 7 days without a shift",
                        r.name(), r.role().group());
            }
        }

        // Tell reviewers who are online right now.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The server is fetched again here. Without one, the results are logged but nobody is
        // told.
        if (server == null) return;
        for (ServerPlayer online : server.m_6846_().m_11314_()) {
            StaffRole role = StaffRoster.roleOf(online.m_20148_());
            if (role == null || !role.canReview()) continue;
            for (StaffRoster.SweepResult r : results) {
                // Each reviewer gets one message per sweep result, so three results mean three
                // lines for every online reviewer.
                ChatOutputHandler.chatNotification(online,
                        "" + ChatFormatting.GRAY + r.name() + " (" + r.role().display() + ") "
                                + (r.removed()
                                        ? "was removed from the roster after 7 days without a shift."
                                        : "has not clocked in for over a week and needs a manual decision."));
            }
        }
    }
}
