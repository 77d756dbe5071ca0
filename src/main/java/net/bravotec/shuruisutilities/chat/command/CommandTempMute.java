/*
 * Adds an operator-level, player-only /tempmute command that mutes a player for a parsed duration.
 * Both forms built in setExecution, with and without a reason, call execute, passing either an
 * empty string or the reason text. execute parses the duration as milliseconds and stores a "mute"
 * flag and an absolute "muteUntil" time in the receiver's persisted tag. It then records the
 * punishment in seconds through ShardPunishments and messages both the sender and the receiver.
 */
package net.bravotec.shuruisutilities.chat.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandParsingException;
import net.bravotec.shuruisutilities.shard.ShardPunishments;
import net.bravotec.shuruisutilities.util.PlayerUtil;
import net.bravotec.shuruisutilities.util.StringUtil;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/**
 * /tempmute <player> <duration> [reason...]
 *
 * <p>Stores the mute and its expiry time in the player's persisted tag and
 * notifies both the sender and the muted player.
 */
public class CommandTempMute extends ShuruisUtilitiesCommandBuilder {
    public CommandTempMute(boolean enabled) {
        super(enabled);
    }

    @Override
    public @NotNull String getPrimaryAlias() {
        return "tempmute";
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        return DefaultPermissionLevel.OP;
    }

    @Override
    public boolean canConsoleUseCommand() {
        return false;
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // The tree is player, then a single-word duration, then an optional greedy reason.
        // Stopping after the duration passes "", which selects the reason-less messages in
        // execute.
        return baseBuilder

				.then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("duration", StringArgumentType.word())
        				.executes(ctx -> execute(ctx, ""))
								.then(Commands.m_82129_("reason", StringArgumentType.greedyString())
        						.executes(ctx -> execute(ctx, StringArgumentType.getString(ctx, "reason")))
        						)));
    }

    @Override
    public int execute(CommandContext<CommandSourceStack> ctx, String reason) throws CommandSyntaxException {
        ServerPlayer receiver = EntityArgument.m_91474_(ctx, "player");

        // When this check is true, the command reports the player as missing and returns before
        // parsing the duration or writing anything.
        if (receiver.m_9232_()) {
            ChatOutputHandler.chatError(ctx.getSource(), "Player %s does not exist, or is not online.", receiver.m_5446_().getString());
            return 1;
        }

        String durationS = StringArgumentType.getString(ctx, "duration");
        long duration;

        try {
            // A parse failure shows the exception's error text and returns before any tag is
            // changed or any punishment is recorded.
            duration = parseTimeReadable(durationS);
        }
        catch (SUCommandParsingException e) {
            ChatOutputHandler.chatError(ctx.getSource(), e.error);
            return 1;
        }

        // muteUntil is an absolute epoch-millisecond time rather than a length. For example, a
        // duration of 3,600,000 ms issued at time T stores T + 3,600,000.
        long until = System.currentTimeMillis() + duration;
        // Both values go into the same persisted tag, so the flag and its expiry are written
        // together.
        PlayerUtil.getPersistedTag(receiver, true).m_128379_("mute", true);
        PlayerUtil.getPersistedTag(receiver, true).m_128356_("muteUntil", until);
        // Integer division truncates to whole seconds: 90,500 ms is recorded as 90. The same
        // seconds value is formatted for the messages below.
        ShardPunishments.record(ctx.getSource(), "TEMPMUTE", receiver.m_20148_(),
            receiver.m_36316_().getName(), reason, duration / 1000);
        
        String durationString = StringUtil.formatDuration(duration / 1000);

        // A null or empty reason selects the shorter message pair. Otherwise the reason is
        // appended for both the sender and the receiver.
        if (reason != null && !reason.isEmpty()) {
            ChatOutputHandler.chatError(ctx.getSource(),"You muted %s for %s. Reason: %s", receiver.m_5446_().getString(), durationString, reason);
            ChatOutputHandler.chatError(receiver, "You were muted by %s for %s. Reason: %s", ctx.getSource().m_81357_().getString(), durationString, reason);
        } else {
            ChatOutputHandler.chatError(ctx.getSource(),"You muted %s for %s.", receiver.m_5446_().getString(), durationString);
            ChatOutputHandler.chatError(receiver, "You were muted by %s for %s.", ctx.getSource().m_81357_().getString(), durationString);
        }
        return 1;
    }
}
