/*
 * Provides /meleeclash, an operator command that only players can run, which forces a melee clash
 * through MeleeClashService. setExecution passes the tag "self" or "other" as params.
 * processCommandPlayer uses that tag to choose the opponent, rejects an unusable target, and then
 * reports when forceClash refuses.
 */
package net.bravotec.shuruisutilities.commands.player;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.combat.MeleeClashService;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

public class CommandMeleeClash extends ShuruisUtilitiesCommandBuilder {

    public CommandMeleeClash(boolean enabled) {
        super(enabled);
    }

    @Override
    @NotNull
    public String getPrimaryAlias() {
        return "meleeclash";
    }

    @Override
    public boolean canConsoleUseCommand() {
        return false;
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        return DefaultPermissionLevel.OP;
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // With no argument the sender is both sides of the clash; with an entity argument the
        // selected player is the opponent.
        return baseBuilder
                .executes(ctx -> execute(ctx, "self"))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> execute(ctx, "other")));
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        ServerPlayer self = getServerPlayer(ctx.getSource());
        // Only the exact tag "other" reads the argument; any other value makes the sender the
        // opponent.
        ServerPlayer other = params.equals("other") ? EntityArgument.m_91474_(ctx, "player") : self;

        // A target is refused when the first check is true or the second is false.
        if (other.m_9232_() || !other.m_6084_()) {
            ChatOutputHandler.chatError(ctx.getSource(), "That player is not available to clash.");
            return Command.SINGLE_SUCCESS;
        }

        // Both outcomes return SINGLE_SUCCESS, so a caller cannot tell a refused clash from a
        // started one.
        if (!MeleeClashService.forceClash(self, other)) {
            ChatOutputHandler.chatError(ctx.getSource(), "Could not start a clash. One of you is already in one, or just finished one.");
            return Command.SINGLE_SUCCESS;
        }
        return Command.SINGLE_SUCCESS;
    }
}
