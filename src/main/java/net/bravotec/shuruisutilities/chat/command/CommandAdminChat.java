/*
 * Gives operators an admin chat channel. The bare command toggles the sender's active channel in
 * ChatChannels between ADMIN and PUBLIC, and a trailing message sends one formatted line to the
 * admin channel. Both paths first require ChatChannels.canRead for "admin", and sending is skipped
 * when ChatChannels.refuseMuted returns true.
 */
package net.bravotec.shuruisutilities.chat.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.chat.ChatChannels;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

public class CommandAdminChat extends ShuruisUtilitiesCommandBuilder {

    public CommandAdminChat(boolean enabled) {
        super(enabled);
    }

    @Override
    @NotNull
    public String getPrimaryAlias() {
        return "adminchat";
    }

    @Override
    public String @NotNull [] getDefaultSecondaryAliases() {
        // The short alias "achat" reaches the same builder as "adminchat".
        return new String[] {"achat"};
    }

    @Override
    public boolean canConsoleUseCommand() {
        return false;
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        // OP is only the default level; the handler still requires canRead on the admin channel.
        return DefaultPermissionLevel.OP;
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // A greedy string keeps the whole rest of the line, spaces included, as the message.
        // Without one, the base literal itself runs the toggle.
        return baseBuilder
                .then(Commands.m_82129_("message", StringArgumentType.greedyString())
                        .executes(ctx -> execute(ctx, "send")))
                .executes(ctx -> execute(ctx, "toggle"));
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        ServerPlayer player = getServerPlayer(ctx.getSource());
        // This read check runs before both toggle and send, so a player who can run the command
        // but cannot read admin chat gets neither.
        if (!ChatChannels.canRead(player, "admin")) {
            ChatOutputHandler.chatError(ctx.getSource(), "You do not have access to admin chat.");
            return 1;
        }

        if (params.equals("toggle")) {
            // "on" is true for any current channel other than ADMIN, not just PUBLIC. Toggling
            // from ADMIN always lands on PUBLIC, not on whatever channel was active before.
            boolean on = ChatChannels.channelOf(player.m_20148_()) != ChatChannels.Channel.ADMIN;
            ChatChannels.setChannel(player.m_20148_(), on ? ChatChannels.Channel.ADMIN : ChatChannels.Channel.PUBLIC);
            ChatOutputHandler.chatConfirmation(ctx.getSource(),
                    on ? "Now chatting in admin chat." : "Back to public chat.");
        } else if (!ChatChannels.refuseMuted(player)) {
            // The sender is shown by the name on their game profile, and the message is taken
            // verbatim from the greedy argument.
            ChatChannels.send("admin", ChatChannels.formatAdmin(player.m_36316_().getName(),
                    StringArgumentType.getString(ctx, "message")));
        }
        return 1;
    }
}
