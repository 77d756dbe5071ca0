/*
 * Builds a player-only trade command with three branches: accept, deny and a player argument. Each
 * branch passes a fixed key to the shared execute path, which arrives in processCommandPlayer and
 * is forwarded to TradeManager. The key strings here must match the switch cases exactly.
 */
package net.bravotec.shuruisutilities.trade.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.trade.TradeManager;

import org.jetbrains.annotations.NotNull;

public class CommandTrade extends ShuruisUtilitiesCommandBuilder {
	public CommandTrade(boolean enabled) {
		super(enabled);
	}

	@Override
	public @NotNull String getPrimaryAlias() {
		return "trade";
	}

	@Override
	public boolean canConsoleUseCommand() {
		return false;
	}

	@Override
	public DefaultPermissionLevel getPermissionLevel() {
		return DefaultPermissionLevel.ALL;
	}

	@Override
	public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
		return baseBuilder
			.then(Commands.m_82127_("accept")
				.executes(ctx -> execute(ctx, "accept")))
			.then(Commands.m_82127_("deny")
				.executes(ctx -> execute(ctx, "deny")))
			.then(Commands.m_82129_("player", EntityArgument.m_91466_())
				.executes(ctx -> execute(ctx, "request")));
	}

	@Override
	public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
		ServerPlayer self = getServerPlayer(ctx.getSource());

		// A key with no matching case does nothing and still returns 1.
		switch (params) {
			case "accept":
				TradeManager.accept(self);
				break;
			case "deny":
				TradeManager.deny(self);
				break;
			case "request":
				// The target is read by the argument name "player", so it must stay identical to
				// the name registered in setExecution.
				TradeManager.request(self, EntityArgument.m_91474_(ctx, "player"));
				break;
		}

		// Returns 1 whatever TradeManager did with the request.
		return 1;
	}
}
