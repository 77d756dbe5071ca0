/*
 * Provides an operator-level, player-only command, "staffchat" or "sc", that either switches the
 * caller between the STAFF and PUBLIC channels or sends one message to the staff channel.
 * setExecution passes a mode string, "send" or "toggle", through execute into
 * processCommandPlayer. That method checks staff read access first and then branches on the mode.
 * The per-player channel state is held in ChatChannels, keyed by the value taken from the player.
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

public class CommandStaffChat extends ShuruisUtilitiesCommandBuilder {
    public CommandStaffChat(boolean enabled) {
        super(enabled);
    }

    @Override
    public @NotNull String getPrimaryAlias() {
        return "staffchat";
    }

    @Override
    public String @NotNull [] getDefaultSecondaryAliases() {
        return new String[] { "sc" };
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
        // A trailing message takes the greedy "message" argument, which keeps the rest of the line
        // including spaces, and runs mode "send". The bare command runs mode "toggle". For
        // example, "/sc hello all" sends "hello all", while "/sc" switches channel.
        return baseBuilder.then(Commands.m_82129_("message", StringArgumentType.greedyString()).executes(ctx -> execute(ctx, "send"))).executes(ctx -> execute(ctx, "toggle"));
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        ServerPlayer player = getServerPlayer(ctx.getSource());
        // Access is checked before either mode, so a player without read access can neither send
        // nor switch into staff chat. The method still returns 1 after the error.
        if (!ChatChannels.canRead(player, "staff")) {
            ChatOutputHandler.chatError(ctx.getSource(), "You do not have access to staff chat.");
            return 1;
        }

        if (params.equals("toggle")) {
            // on is true for any current channel other than STAFF, so that player moves to STAFF.
            // A player already in STAFF always goes to PUBLIC, not back to an earlier channel.
            boolean on = ChatChannels.channelOf(player.m_20148_()) != ChatChannels.Channel.STAFF;
            ChatChannels.setChannel(player.m_20148_(), on ? ChatChannels.Channel.STAFF : ChatChannels.Channel.PUBLIC);
            ChatOutputHandler.chatConfirmation(ctx.getSource(), on ? "Now chatting in staff chat." : "Back to public chat.");
        } else if (!ChatChannels.refuseMuted(player)) {
            ChatChannels.send("staff", ChatChannels.formatStaff(player.m_36316_().getName(),
                    StringArgumentType.getString(ctx, "message")));
        }
        return 1;
    }
}
