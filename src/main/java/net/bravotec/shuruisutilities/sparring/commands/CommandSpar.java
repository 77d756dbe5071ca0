/*
 * Defines the player-only /spar command. Three keyword branches (accept, deny, cancel) and a
 * branch that takes a target player each hand a fixed keyword to execute. processCommandPlayer
 * switches on that same keyword and calls the matching SparManager method for the sender.
 */
package net.bravotec.shuruisutilities.sparring.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.sparring.SparManager;

import org.jetbrains.annotations.NotNull;

public class CommandSpar extends ShuruisUtilitiesCommandBuilder {
    public CommandSpar(boolean enabled) {
        super(enabled);
    }

    @NotNull
    @Override
    public String getPrimaryAlias() {
        return "spar";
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
        // The strings given to execute here must match the case labels in processCommandPlayer
        // exactly, because a keyword with no matching case falls through the switch and does
        // nothing.
        return baseBuilder
                .then(Commands.m_82127_("accept").executes(ctx -> this.execute(ctx, "accept")))
                .then(Commands.m_82127_("deny").executes(ctx -> this.execute(ctx, "deny")))
                .then(Commands.m_82127_("cancel").executes(ctx -> this.execute(ctx, "cancel")))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> this.execute(ctx, "invite")));
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        ServerPlayer player = getServerPlayer(ctx.getSource());
        switch (params) {
            case "accept" -> SparManager.accept(player);
            case "deny" -> SparManager.deny(player);
            case "cancel" -> SparManager.cancel(player);
            // The argument name "player" must match the one declared in setExecution, or the
            // lookup will not find it.
            case "invite" -> SparManager.invite(player, EntityArgument.m_91474_(ctx, "player"));
        }
        // Returns 1 whatever SparManager did, so Brigadier always counts the command as a success.
        return 1;
    }
}
