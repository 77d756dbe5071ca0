/*
 * /ac command for players only. With no argument it toggles the player's chat channel between ALLY
 * and PUBLIC; with a message it sends that one line to allies through GuildChat.speak and leaves
 * the channel as it is. Both paths first require the player to be in a guild.
 */
package net.bravotec.shuruisutilities.guilds.commands;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.guilds.GuildChat;
import net.bravotec.shuruisutilities.guilds.GuildManager;
import net.bravotec.shuruisutilities.guilds.model.Guild;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/** Toggle/send ally chat. {@code /ac} toggles; {@code /ac <msg>} sends one line. */
public class CommandAllyChat extends ShuruisUtilitiesCommandBuilder {

    public CommandAllyChat(boolean enabled){ super(enabled); }

    @Override
    public @NotNull String getPrimaryAlias(){ return "ac"; }

    @Override
    public boolean canConsoleUseCommand(){ return false; }

    @Override
    public DefaultPermissionLevel getPermissionLevel(){ return DefaultPermissionLevel.ALL; }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution(){
        // The greedy argument takes the rest of the line, spaces included, and routes to "send";
        // the bare command routes to "toggle". processCommandPlayer branches on that params
        // string.
        return baseBuilder
                .then(Commands.m_82129_("message", StringArgumentType.greedyString())
                        .executes(ctx -> execute(ctx, "send")))
                .executes(ctx -> execute(ctx, "toggle"));
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        ServerPlayer player = getServerPlayer(ctx.getSource());
        Guild guild = GuildManager.guildOf(player.m_20148_());
        // Returns 1 even when the player has no guild, so the command does not fail through
        // Brigadier.
        if (guild == null){ ChatOutputHandler.chatError(ctx.getSource(), "You are not in a guild."); return 1; }
        if (params.equals("toggle")){
            // Any channel other than ALLY turns ally chat on. Example: a player on GUILD who runs
            // /ac moves straight to ALLY, not to PUBLIC.
            boolean on = GuildChat.channelOf(player.m_20148_()) != GuildChat.Channel.ALLY;
            GuildChat.setChannel(player.m_20148_(), on ? GuildChat.Channel.ALLY : GuildChat.Channel.PUBLIC);
            ChatOutputHandler.chatConfirmation(ctx.getSource(),
                    on ? "Now chatting in ally chat." : "Back to public chat.");
        } else {
            // The text is read from the Brigadier argument, not from params, which only selects
            // the branch.
            String msg = StringArgumentType.getString(ctx, "message");
            GuildChat.speak(player, guild, GuildChat.Channel.ALLY, msg);
        }
        return 1;
    }
}
