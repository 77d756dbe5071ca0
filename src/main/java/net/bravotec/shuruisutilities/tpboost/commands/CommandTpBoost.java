/*
 * Provides an operator command, usable from the console too, that starts, ends or reports a
 * server-wide Training Point boost held in TpBoostState. Both the player and console entry points
 * go through run, which picks a branch from the label chosen in setExecution: off, status, or
 * start when a percent and seconds are given. Start and off change the shared boost state first,
 * then push the multiplier to players through PrestigeManager, then confirm to the sender and
 * broadcast to everyone.
 */
package net.bravotec.shuruisutilities.tpboost.commands;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.prestige.PrestigeManager;
import net.bravotec.shuruisutilities.shrine.ConfigShrine;
import net.bravotec.shuruisutilities.tpboost.TpBoostState;
import net.bravotec.shuruisutilities.util.StringUtil;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

public class CommandTpBoost extends ShuruisUtilitiesCommandBuilder {

    public CommandTpBoost(boolean enabled) { super(enabled); }

    @Override
    public String getPrimaryAlias() { return "tpboost"; }

    @Override
    public boolean canConsoleUseCommand() { return true; }

    @Override
    public DefaultPermissionLevel getPermissionLevel() { return DefaultPermissionLevel.OP; }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // The percent argument accepts values from 0.0 upward and seconds from 1 upward, so a
        // zero-length boost cannot be requested; start runs only when both are supplied.
        return baseBuilder
                .then(Commands.m_82127_("off").executes(c -> execute(c, "off")))
                .then(Commands.m_82127_("status").executes(c -> execute(c, "status")))
                .then(Commands.m_82129_("percent", DoubleArgumentType.doubleArg(0.0))
                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(1))
                                .executes(c -> execute(c, "start"))));
    }

    /**
     * Players and console share the same run logic, so the command behaves the same for both.
     */
    @Override public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException { return run(ctx, params); }
    @Override public int processCommandConsole(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException { return run(ctx, params); }

    private int run(CommandContext<CommandSourceStack> ctx, String params) {
        // Any label other than the three handled ones does nothing, and run returns 1 in every
        // case, even after an error message.
        switch (params) {
            case "off" -> {
                if (!TpBoostState.isGlobalActive()) {
                    ChatOutputHandler.chatError(ctx.getSource(), "There is no active TP boost.");
                } else {
                    TpBoostState.clearGlobal();
                    // Sent after clearGlobal so the multiplier pushed to players reflects the
                    // cleared boost.
                    PrestigeManager.sendTpMultToAll(ServerLifecycleHooks.getCurrentServer());
                    ChatOutputHandler.chatConfirmation(ctx.getSource(), "Global TP boost ended.");
                    broadcast("&cThe global Training Point boost has ended.");
                }
            }
            case "status" -> {
                if (!TpBoostState.isGlobalActive()) {
                    ChatOutputHandler.chatConfirmation(ctx.getSource(), "No global TP boost is active.");
                } else {
                    // Percent is shown to one decimal, so 12.345 becomes 12.3, and the remaining
                    // seconds are formatted as a duration.
                    ChatOutputHandler.chatConfirmation(ctx.getSource(), "Global TP boost: +%s%% for %s more.",
                            String.format("%.1f", TpBoostState.globalPercent()),
                            StringUtil.formatDuration(TpBoostState.globalSecondsLeft()));
                }
            }
            case "start" -> {
                double percent = DoubleArgumentType.getDouble(ctx, "percent");
                int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
                // Optional config limits (0 = unlimited)
                double maxPct = ConfigShrine.tpBoostMaxPercent;
                int maxDur = ConfigShrine.tpBoostMaxDuration;
                // A positive config limit caps the request instead of rejecting it: with a limit
                // of 50 and a request of 75, the sender gets an error message, yet the boost still
                // starts at 50; a limit of 0 or less leaves the value untouched.
                if (maxPct > 0 && percent > maxPct) {
                    ChatOutputHandler.chatError(ctx.getSource(), "Percent capped at %s%% by config.", String.format("%.1f", maxPct));
                    percent = maxPct;
                }
                // The same capping rule applies to duration: a limit of 3600 turns a 7200-second
                // request into 3600.
                if (maxDur > 0 && seconds > maxDur) {
                    ChatOutputHandler.chatError(ctx.getSource(), "Duration capped at %s by config.", StringUtil.formatDuration(maxDur));
                    seconds = maxDur;
                }
                // State is set before anyone is notified, so PrestigeManager and the messages use
                // the capped values.
                TpBoostState.setGlobal(percent, seconds);
                PrestigeManager.sendTpMultToAll(ServerLifecycleHooks.getCurrentServer());
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Started a +%s%% global TP boost for %s.",
                        String.format("%.1f", percent), StringUtil.formatDuration(seconds));
                broadcast(String.format("&aA global Training Point boost is active: &e+%.1f%%&a for &e%s&a!", percent, StringUtil.formatDuration(seconds)));
            }
        }
        return 1;
    }

    private static void broadcast(String message) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Broadcasting is skipped when ServerLifecycleHooks has no current server.
        if (server == null) return;
        server.m_6846_().m_240416_(Component.m_237113_(ChatOutputHandler.formatColors(message)), false);
    }
}
