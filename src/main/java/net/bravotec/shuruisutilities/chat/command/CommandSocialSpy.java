/*
 * Lets a player turn social spy on or off. A bare call flips the flag that ChatChannels holds for
 * the player's UUID, and a boolean argument sets it directly. Besides the OP default level, the
 * handler also requires the su.chat.socialspy permission through UserIdent before changing
 * anything. Both paths end with a confirmation whose wording depends on the new state.
 */
package net.bravotec.shuruisutilities.chat.command;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.UserIdent;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.chat.ChatChannels;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

public class CommandSocialSpy extends ShuruisUtilitiesCommandBuilder {

    public CommandSocialSpy(boolean enabled) {
        super(enabled);
    }

    @Override
    @NotNull
    public String getPrimaryAlias() {
        return "socialspy";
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
        // A boolean argument named "on" routes to the "set" tag; the bare command routes to
        // "toggle".
        return baseBuilder
                .then(Commands.m_82129_("on", BoolArgumentType.bool())
                        .executes(ctx -> execute(ctx, "set")))
                .executes(ctx -> execute(ctx, "toggle"));
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        ServerPlayer player = getServerPlayer(ctx.getSource());
        // This permission node is checked in addition to the OP level, and failure returns before
        // the spy flag is touched.
        if (!UserIdent.get(player).checkPermission("su.chat.socialspy")) {
            ChatOutputHandler.chatError(ctx.getSource(), "You do not have permission to use social spy.");
            return 1;
        }

        // With toggle, a player whose isSpy is true ends with on = false. With "set true", a
        // player who is already spying stays on, since set ignores the current state.
        boolean on = params.equals("set") ? BoolArgumentType.getBool(ctx, "on") : !ChatChannels.isSpy(player.m_20148_());
        // The flag is stored under the player's UUID, the same key that isSpy reads for the
        // toggle.
        ChatChannels.setSpy(player.m_20148_(), on);
        ChatOutputHandler.chatConfirmation(ctx.getSource(),
                on ? "Social spy on: you will see private messages and guild chat." : "Social spy off.");
        return 1;
    }
}
