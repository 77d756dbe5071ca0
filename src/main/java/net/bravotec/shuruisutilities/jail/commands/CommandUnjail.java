/*
 * Releases a player from jail by name, along one of two paths. If the named player is on this
 * server, their jail state is checked, then cleared through JailModule.release, recorded as an
 * UNJAIL punishment, and both sides are messaged. Otherwise, the command only continues when
 * ShardSync is active: a task on ShardExecutor resolves the name to a UUID, first through
 * ShardPresence and then through the server's profile lookup, files a JailReleaseOrders entry for
 * that UUID and records the punishment. Messages from that task go back to the sender through
 * server.execute, and the command itself returns before the task finishes.
 */
package net.bravotec.shuruisutilities.jail.commands;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.jail.JailData;
import net.bravotec.shuruisutilities.jail.JailModule;
import net.bravotec.shuruisutilities.shard.JailReleaseOrders;
import net.bravotec.shuruisutilities.shard.ShardExecutor;
import net.bravotec.shuruisutilities.shard.ShardPresence;
import net.bravotec.shuruisutilities.shard.ShardPunishments;
import net.bravotec.shuruisutilities.shard.ShardSync;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/**
 * {@code /unjail <player>} releases the player immediately, regardless of how much time remains.
 */
public class CommandUnjail extends ShuruisUtilitiesCommandBuilder {

    public CommandUnjail(boolean enabled) {
        super(enabled);
    }

    @Override
    @NotNull
    public String getPrimaryAlias() {
        return "unjail";
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        return DefaultPermissionLevel.OP;
    }

    @Override
    public boolean canConsoleUseCommand() {
        return true;
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // The argument is a plain word rather than an entity selector, so names of players who are
        // not on this server are still accepted; the suggestions come only from this server's own
        // players.
        return baseBuilder.then(Commands.m_82129_("player", StringArgumentType.word())
                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82981_(ctx.getSource().m_81377_()
                        .m_6846_().m_11314_().stream().map(p -> p.m_36316_().getName()), builder))
                .executes(c -> execute(c, "blank")));
    }

    @Override
    public int execute(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        String name = StringArgumentType.getString(ctx, "player");

        // A player on this server is released on the spot, if they are jailed.
        ServerPlayer here = server.m_6846_().m_11255_(name);
        if (here != null) {
            // A player who is here but not jailed gets an error, and no UNJAIL record is written.
            if (!JailData.isJailed(here)) {
                ChatOutputHandler.chatError(src, "%s is not jailed.", here.m_5446_().getString());
                return 1;
            }
            JailModule.release(here);
            // The record is written only after the release, with a null reason and zero seconds,
            // because an unjail has no duration.
            ShardPunishments.record(src, "UNJAIL", here.m_20148_(), here.m_36316_().getName(), null, 0L);
            ChatOutputHandler.chatConfirmation(src, "Released %s from jail.", here.m_5446_().getString());
            ChatOutputHandler.chatConfirmation(here, "You have been released from jail.");
            return 1;
        }

        // Not here. With no shard network active there is nowhere else to look.
        if (!ShardSync.active()) {
            ChatOutputHandler.chatError(src, "%s is not online. They must be online to be unjailed.", name);
            return 1;
        }

        // Look the player up on the network off the server thread and file a release order for them;
        // replies to the sender go back through the server thread.
        ShardExecutor.submit(() -> {
            // A non-null result means the player is online somewhere on the network and supplies
            // both their UUID and the id of the server they are on.
            ShardPresence.Located located = ShardPresence.find(name);
            UUID id = null;
            String onServer = null;
            if (located != null) {
                id = located.id();
                onServer = located.serverId();
            } else {
                // The fallback resolves only the UUID; onServer stays null, so the sender is later
                // told the player is offline and will be released at their next login.
                Optional<GameProfile> profile = server.m_129927_() == null ? Optional.empty()
                        : server.m_129927_().m_10996_(name);
                if (profile.isPresent()) id = profile.get().getId();
            }
            if (id == null) {
                // This code runs on the executor thread, so the error is handed to the server
                // thread rather than sent directly.
                server.execute(() -> ChatOutputHandler.chatError(src, "No player called \"%s\" is known to this network.", name));
                return;
            }
            JailReleaseOrders.order(id);
            ShardPunishments.record(src, "UNJAIL", id, name, null, 0L);
            // onServer is reassigned above and so cannot be captured by the lambda; this
            // effectively final copy is captured instead.
            String where = onServer;
            server.execute(() -> {
                if (where != null)
                    ChatOutputHandler.chatConfirmation(src, "%s is on the %s server; they will be released from jail there shortly.", name, where);
                else
                    ChatOutputHandler.chatConfirmation(src, "%s is offline; they will be released from jail the next time they log in.", name);
            });
        });
        // Returns 1 right away on the network path; success or failure is reported later by the
        // submitted task.
        return 1;
    }

}
