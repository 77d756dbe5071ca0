/*
 * Registers an operator-only /clearitems command that the console can also use, and that either
 * clears dropped items at once or starts a warned countdown. setExecution maps the bare command to
 * the "now" parameter and the warn sub-command to "warn". The player and console handlers both
 * pass straight into run, which branches on that string and reports the outcome through
 * ChatOutputHandler.
 */
package net.bravotec.shuruisutilities.commands.world;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.itemclear.ItemClearHandler;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/** <code>/clearitems</code>: <code>warn</code> starts the countdown;
 *  no sub-command clears every dropped item immediately. Op-only. */
public class CommandClearItems extends ShuruisUtilitiesCommandBuilder {

    public CommandClearItems(boolean enabled) {
        super(enabled);
    }

    @Override
    public @NotNull String getPrimaryAlias() {
        return "clearitems";
    }

    @Override
    public String @NotNull [] getDefaultSecondaryAliases() {
        return new String[] {
                "clearitemsglobal",
        };
    }

    @Override
    public boolean canConsoleUseCommand() {
        return true;
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        return DefaultPermissionLevel.OP;
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // The strings given to execute here are the params values that run compares against, so
        // the literals here and the check in run must stay in step.
        return baseBuilder.then(Commands.m_82127_("warn")
                .executes(ctx -> execute(ctx, "warn")))
                .executes(ctx -> execute(ctx, "now"));
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        return run(ctx, params);
    }

    @Override
    public int processCommandConsole(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        return run(ctx, params);
    }

    private static int run(CommandContext<CommandSourceStack> ctx, String params) {
        MinecraftServer server = ctx.getSource().m_81377_();
        // Without a server there is nothing to clear or schedule, so the command reports an error
        // and returns 0 instead of proceeding.
        if (server == null) {
            ChatOutputHandler.chatError(ctx.getSource(), "No server available.");
            return 0;
        }

        // Any params value other than "warn" falls through to the immediate clear below, so "now"
        // needs no check of its own.
        if ("warn".equals(params)) {
            int seconds = ItemClearHandler.startCountdown();
            // startCountdown's result is the warning length, and zero or a negative value would
            // mean players get no notice; in that case the command reports an error and returns 0.
            if (seconds <= 0) {
                ChatOutputHandler.chatError(ctx.getSource(),
                        "No warning seconds are configured, so a countdown would clear with no notice. "
                                + "Set ItemClearWarnSeconds, or use /clearitems to clear now.");
                return 0;
            }
            ChatOutputHandler.chatConfirmation(ctx.getSource(),
                    "Clearing dropped items in %s seconds; players are being warned.", seconds);
            return Command.SINGLE_SUCCESS;
        }

        // The count from clearNow is reported as it is, and even a count of 0 returns success.
        int cleared = ItemClearHandler.clearNow(server);
        ChatOutputHandler.chatConfirmation(ctx.getSource(),
                "%s dropped item entities removed across all loaded levels.", cleared);
        return Command.SINGLE_SUCCESS;
    }
}
