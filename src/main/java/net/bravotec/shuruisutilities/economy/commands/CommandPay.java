/*
 * Moves Zeni from the sending player to one named target. After a spam check and a self-payment
 * check, it debits the sender through trySpend. The target is credited only when that debit
 * succeeds, and then both sides are told.
 */
package net.bravotec.shuruisutilities.economy.commands;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.commands.util.CommandSpamGuard;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.economy.EconomyManager;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/** {@code /pay <player> <amount>} — send Zeni to another player. */
public class CommandPay extends ShuruisUtilitiesCommandBuilder {

    public CommandPay(boolean enabled) {
        super(enabled);
    }

    @Override
    @NotNull
    public String getPrimaryAlias() {
        return "pay";
    }

    @Override
    public boolean canConsoleUseCommand() {
        // Only players can pay, because the sender's own balance is the one debited.
        return false;
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        return DefaultPermissionLevel.ALL;
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // longArg(1) makes the parser refuse zero and negative amounts, so processCommandPlayer
        // never sees them.
        return baseBuilder.then(Commands.m_82129_("player", EntityArgument.m_91466_())
                .then(Commands.m_82129_("amount", LongArgumentType.longArg(1))
                        .executes(ctx -> execute(ctx, "pay"))));
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        ServerPlayer sender = getServerPlayer(ctx.getSource());
        // When the guard refuses, the command ends without a message from this method and without
        // any balance change.
        if (!CommandSpamGuard.allowEconomyAction(sender)) return 1;
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        long amount = LongArgumentType.getLong(ctx, "amount");
        // The check compares UUIDs, so paying yourself is refused before any money moves.
        if (target.m_20148_().equals(sender.m_20148_())) {
            ChatOutputHandler.chatError(ctx.getSource(), "You cannot pay yourself.");
            return 1;
        }
        // The debit comes first, so if trySpend returns false nothing is credited to the target;
        // the error then shows the sender's current balance, for example when paying 50 from a
        // balance of 40.
        if (!EconomyManager.trySpend(sender.m_20148_(), amount)) {
            ChatOutputHandler.chatError(ctx.getSource(),
                    "You don't have enough. Your balance: " + EconomyManager.format(EconomyManager.getBalance(sender.m_20148_())));
            return 1;
        }
        // This line is reached only after a successful debit, so the credit equals the amount that
        // trySpend accepted.
        EconomyManager.add(target.m_20148_(), amount);
        ChatOutputHandler.chatConfirmation(ctx.getSource(),
                "Paid " + EconomyManager.format(amount) + " to " + target.m_36316_().getName());
        ChatOutputHandler.chatConfirmation(target,
                "You received " + EconomyManager.format(amount) + " from " + sender.m_36316_().getName());
        return 1;
    }
}
