/*
 * Provides an operator command, usable from the console too, with four literal subcommands that
 * each pass their own name into one shared dispatcher for both player and console sources. The
 * dispatcher looks up the running server and routes each name to a handler. The handlers read or
 * change the persisted shadow dragon storage, call the DragonMineZ compat layer, or start the
 * cinematic event manager. Every path, error paths included, reports in chat and returns 1.
 */
package net.bravotec.shuruisutilities.commands.server;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.compat.dmz.WishTrackingCompat;
import net.bravotec.shuruisutilities.core.SUConfig;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.corrupted.CorruptedEventManager;
import net.bravotec.shuruisutilities.corrupted.ShadowDragonStorage;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/**
 * Operator command to inspect, arm, trigger or reset wish tracking.
 * Unknown subcommands fall back to a reset.
 */
public class CommandWishTracking extends ShuruisUtilitiesCommandBuilder {

    public CommandWishTracking(boolean serverSide) {
        super(serverSide);
    }

    @NotNull
    @Override
    public String getPrimaryAlias() {
        return "wishtracking";
    }

    @Override
    public boolean canConsoleUseCommand() {
        // Console use is allowed because only the trigger subcommand needs a player, and it checks
        // for one itself.
        return true;
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        return DefaultPermissionLevel.OP;
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // Each literal hands over its own name as the argument string, so the dispatch switch must
        // match these exact words.
        return baseBuilder
            .then(Commands.m_82127_("reset").executes(ctx -> execute(ctx, "reset")))
            .then(Commands.m_82127_("status").executes(ctx -> execute(ctx, "status")))
            .then(Commands.m_82127_("trigger").executes(ctx -> execute(ctx, "trigger")))
            .then(Commands.m_82127_("arm").executes(ctx -> execute(ctx, "arm")));
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String s) throws CommandSyntaxException {
        // Player and console sources share the same dispatch, so subcommands behave the same for
        // both apart from trigger's own player check.
        return dispatch(ctx, s);
    }

    @Override
    public int processCommandConsole(CommandContext<CommandSourceStack> ctx, String s) throws CommandSyntaxException {
        return dispatch(ctx, s);
    }

    private int dispatch(CommandContext<CommandSourceStack> ctx, String args) {
        // The server comes from the lifecycle hooks rather than the command source; when it is
        // null the error is reported and 1 is returned like every other path.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            ChatOutputHandler.chatError(ctx.getSource(), "No server available.");
            return 1;
        }
        switch (args) {
            case "status" -> { return doStatus(ctx, server); }
            case "trigger" -> { return doTrigger(ctx, server); }
            case "arm" -> { return doArm(ctx, server); }
            case "reset" -> { return doReset(ctx, server); }
            // Any unrecognised string falls through to a reset, clearing the use count rather than
            // reporting an error.
            default -> { return doReset(ctx, server); }
        }
    }

    private int doReset(CommandContext<CommandSourceStack> ctx, MinecraftServer server) {
        ShadowDragonStorage storage = ShadowDragonStorage.get(server);
        // Read before resetCycle because the reset zeroes the count and the message reports the
        // old value, e.g. 7 uses gives "7 -> 0".
        int before = storage.getUses();
        // The confirmation is sent regardless; a false result only adds the note that no dragon
        // ball world gen setting was restored.
        boolean disarmed = WishTrackingCompat.resetCycle(server);
        ChatOutputHandler.chatConfirmation(ctx.getSource(),
                "Wish tracking reset: use count " + before + " -> 0, swap disarmed.");
        if (!disarmed) {
            ChatOutputHandler.chatNotification(ctx.getSource(),
                    "DragonMineZ is not loaded, so no dragon ball world gen setting was restored.");
        }
        return 1;
    }

    private int doStatus(CommandContext<CommandSourceStack> ctx, MinecraftServer server) {
        ShadowDragonStorage storage = ShadowDragonStorage.get(server);
        ChatOutputHandler.chatNotification(ctx.getSource(), "Wish tracking status:");
        // The configured threshold is printed beside the stored count so the two can be compared
        // directly.
        ChatOutputHandler.chatNotification(ctx.getSource(),
                "  uses: " + storage.getUses() + " / threshold: " + SUConfig.wishTrackingThreshold);
        ChatOutputHandler.chatNotification(ctx.getSource(), "  armed: " + storage.isArmed());
        ChatOutputHandler.chatNotification(ctx.getSource(), "  everFired: " + storage.hasEverFired());
        // Only the sizes of the placed and pending collections are shown, not their contents.
        ChatOutputHandler.chatNotification(ctx.getSource(),
                "  placed blocks: " + storage.getPlaced().size());
        ChatOutputHandler.chatNotification(ctx.getSource(),
                "  pending placements: " + storage.getPending().size());
        ChatOutputHandler.chatNotification(ctx.getSource(),
                "  savedGenerateDragonBalls: " + storage.getSavedGenerateDragonBalls());
        ChatOutputHandler.chatNotification(ctx.getSource(),
                "  cinematic running: " + CorruptedEventManager.isRunning());
        return 1;
    }

    private int doTrigger(CommandContext<CommandSourceStack> ctx, MinecraftServer server) {
        // The guard below is what stops a console source from running trigger, even though console
        // use of the command is allowed.
        ServerPlayer player = ctx.getSource().m_230896_();
        if (player == null) {
            ChatOutputHandler.chatError(ctx.getSource(), "Trigger must be run by a player.");
            return 1;
        }
        // The event is anchored at the calling player's current block position.
        BlockPos pos = player.m_20183_();
        // No armed state or use count is checked here before the event manager is called.
        CorruptedEventManager.trigger(server, player, pos);
        ChatOutputHandler.chatConfirmation(ctx.getSource(), "Wish tracking triggered.");
        return 1;
    }

    private int doArm(CommandContext<CommandSourceStack> ctx, MinecraftServer server) {
        // A false result from forceArm is reported as wish tracking being unavailable.
        if (WishTrackingCompat.forceArm(server)) {
            ChatOutputHandler.chatConfirmation(ctx.getSource(), "Wish tracking armed.");
        } else {
            ChatOutputHandler.chatError(ctx.getSource(), "Wish tracking is not available.");
        }
        return 1;
    }
}
