/*
 * Registers an operator command, usable by players and the console, that freezes or unfreezes an
 * online player through FreezeManager. Both entry points go into run, where the params string
 * "toggle" or "set" decides whether the new state is the inverse of the current one or the given
 * boolean. Each change is recorded with ShardPunishments as FREEZE or UNFREEZE, and the sender
 * gets a confirmation.
 */
package net.bravotec.shuruisutilities.commands.player;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.shard.ShardPunishments;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

public class CommandFreeze extends ShuruisUtilitiesCommandBuilder {

	public CommandFreeze(boolean enabled) {
		super(enabled);
	}

	@Override
	@NotNull
	public String getPrimaryAlias() {
		return "freeze";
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
		// "/freeze <player>" toggles and "/freeze <player> <frozen>" sets; the literal params
		// string selects the branch in run.
		return baseBuilder
				.then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(ctx -> execute(ctx, "toggle"))
				.then(Commands.m_82129_("frozen", BoolArgumentType.bool()).executes(ctx -> execute(ctx, "set"))));
	}

	@Override
	public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
		return run(ctx, params);
	}

	@Override
	public int processCommandConsole(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
		return run(ctx, params);
	}

	private int run(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
		ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
		// Targets that fail this check get a "not online" error and their freeze state is left
		// untouched.
		if (target.m_9232_()) {
			ChatOutputHandler.chatError(ctx.getSource(), String.format("Player %s is not online.", target.m_36316_().getName()));
			return 1;
		}

		// For example, toggling a frozen player gives false; with "set", the argument wins
		// whatever the current state is.
		boolean frozen = params.equals("set") ? BoolArgumentType.getBool(ctx, "frozen") : !FreezeManager.isFrozen(target);
		FreezeManager.setFrozen(target, frozen);
		// The record is made after the state change, and is made even when "set" leaves the state
		// as it was.
		ShardPunishments.record(ctx.getSource(), frozen ? "FREEZE" : "UNFREEZE", target.m_20148_(), target.m_36316_().getName(), null, 0L);
		ChatOutputHandler.chatConfirmation(ctx.getSource(), String.format("%s is now %s.", target.m_36316_().getName(), frozen ? "frozen" : "unfrozen"));
		return 1;
	}

}
