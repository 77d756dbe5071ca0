package net.bravotec.shuruisutilities.jail.commands;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandParsingException;
import net.bravotec.shuruisutilities.jail.JailData;
import net.bravotec.shuruisutilities.jail.JailModule;
import net.bravotec.shuruisutilities.jail.JailPoint;
import net.bravotec.shuruisutilities.shard.ShardPunishments;
import net.bravotec.shuruisutilities.util.CommandUtils;
import net.bravotec.shuruisutilities.util.StringUtil;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/**
 * {@code /jail <player> [<jail>] [<time>] [<reason>]} — sends the player to a jail and records a
 * punishment, either indefinite (no time) or timed. The leading optional {@code <jail>} word is
 * matched against the defined jails first, so a word that names a real jail is treated as the jail
 * and the word that follows as the time; when the word is not a jail it is read as the time and the
 * default jail is used. Exempt players and unknown jails are rejected.
 */
public class CommandJail extends ShuruisUtilitiesCommandBuilder {

    public CommandJail(boolean enabled) {
        super(enabled);
    }

    @Override
    @NotNull
    public String getPrimaryAlias() {
        return "jail";
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        return DefaultPermissionLevel.OP;
    }

    @Override
    public boolean canConsoleUseCommand() {
        return true;
    }

    /** Suggests the defined jail names. */
    public static final SuggestionProvider<CommandSourceStack> SUGGEST_JAILS = (ctx, builder) ->
            SharedSuggestionProvider.m_82970_(new ArrayList<>(JailModule.getJails().keySet()), builder);

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // The params letters record which arguments were given (p player, j jail, t time, r
        // reason), and execute tests them with contains, so each branch must pass the letters of
        // every argument on its path.
        return baseBuilder.then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(c -> execute(c, "p"))
                // The jail may be given explicitly; an unknown word here is read as the time instead.
                .then(Commands.m_82129_("jail", StringArgumentType.word())
                        .suggests(SUGGEST_JAILS).executes(c -> execute(c, "pj"))
                        .then(Commands.m_82129_("time", StringArgumentType.word()).executes(c -> execute(c, "pjt"))
                                .then(Commands.m_82129_("reason", StringArgumentType.greedyString()).executes(c -> execute(c, "pjtr")))))
                .then(Commands.m_82129_("time", StringArgumentType.word()).executes(c -> execute(c, "pt"))
                        .then(Commands.m_82129_("reason", StringArgumentType.greedyString()).executes(c -> execute(c, "ptr")))));
    }

    @Override
    public int execute(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        // The exemption check comes before any jail lookup. Every error path still returns 1, so
        // the command result never signals failure.
        if (APIRegistry.perms.checkPermission(target, "su.jail.exempt")) {
            ChatOutputHandler.chatError(ctx.getSource(), "That player is exempt from being jailed.");
            return 1;
        }

        Map<String, JailPoint> jails = JailModule.getJails();
        if (jails.isEmpty()) {
            ChatOutputHandler.chatError(ctx.getSource(), "No jails are defined. Create one with /setjail <name>.");
            return 1;
        }

        // Resolve jail/time/reason: a real jail may lead the trailing words, else the first word is
        // the time and the following word is prepended to the reason. Without a jail, the default
        // jail is used.
        String timeStr = null;
        // An absent reason is an empty string, never null, so the isBlank checks and the reason
        // concatenation below need no null handling.
        String reason = params.contains("r") ? StringArgumentType.getString(ctx, "reason") : "";
        String jailName;
        if (params.contains("j")) {
            String jailWord = StringArgumentType.getString(ctx, "jail");
            if (jails.containsKey(jailWord)) {
                jailName = jailWord;
                if (params.contains("t")) timeStr = StringArgumentType.getString(ctx, "time");
            } else {
                // When the word is not a jail, everything shifts one place. For example, "/jail
                // Steve 2h spamming again" parses as jail "2h", time "spamming", reason "again",
                // and resolves to the default jail, time "2h" and reason "spamming again".
                jailName = JailModule.defaultJailName(jails);
                timeStr = jailWord;
                if (params.contains("t")) {
                    String shifted = StringArgumentType.getString(ctx, "time");
                    reason = reason.isBlank() ? shifted : shifted + " " + reason;
                }
            }
        } else {
            jailName = JailModule.defaultJailName(jails);
            if (params.contains("t")) timeStr = StringArgumentType.getString(ctx, "time");
        }
        // The default jail name is looked up again rather than assumed present, so a default that
        // names no jail is reported instead of failing later.
        JailPoint jp = jails.get(jailName);
        if (jp == null) {
            ChatOutputHandler.chatError(ctx.getSource(), "Unknown jail \"%s\".", jailName);
            return 1;
        }

        // An until of 0 means indefinite. It is stored as-is and checked below to choose the
        // "indefinitely" wording and a duration of 0.
        long until = 0L;
        if (timeStr != null) {
            try {
                // A bad time string is rejected here, before any jail data or punishment is
                // written.
                until = System.currentTimeMillis() + CommandUtils.parseTimeReadable(timeStr);
            } catch (SUCommandParsingException e) {
                ChatOutputHandler.chatError(ctx.getSource(), "Invalid time. Use e.g. 30m, 2h, 1d.");
                return 1;
            }
        }

        // A jail in a world no reachable server hosts cannot be used; reject it before anything is recorded.
        if (!JailModule.canPlace(jp)) {
            ChatOutputHandler.chatError(ctx.getSource(),
                    "Jail \"%s\" is in a world no reachable server hosts, so %s was not jailed."
                            + " Check the shard dimension owners.", jailName, target.m_5446_().getString());
            return 1;
        }

        // Store the jail data before placing the player.
        JailData.set(target, jailName, until, reason);
        // Only NO_HOST rolls back the stored record. Any other result keeps it and goes on to
        // record the punishment.
        JailModule.PlaceResult result = JailModule.placeInJail(target, jailName, jp);
        if (result == JailModule.PlaceResult.NO_HOST) {
            // The jail became unhostable after the canPlace check; undo the record.
            JailData.clear(target);
            ChatOutputHandler.chatError(ctx.getSource(),
                    "Jail \"%s\" became unreachable, so %s was not jailed.", jailName, target.m_5446_().getString());
            return 1;
        }

        // The remaining time is measured after placement, truncated to whole seconds and clamped
        // at 0. A 2h jail gives 7200 or a little less.
        long jailSeconds = until == 0 ? 0 : Math.max(0, (until - System.currentTimeMillis()) / 1000);
        ShardPunishments.record(ctx.getSource(), "JAIL", target.m_20148_(), target.m_36316_().getName(),
                reason, jailSeconds);

        // This recomputes the remaining time, so it can differ by a second from the recorded
        // jailSeconds.
        String forHow = until == 0 ? "indefinitely" : "for " + StringUtil.formatDuration((until - System.currentTimeMillis()) / 1000);
        if (result == JailModule.PlaceResult.HANDED_OFF) {
            // The target is not messaged here; they are being sent to the jail's server.
            ChatOutputHandler.chatConfirmation(ctx.getSource(), "Jailed %s in \"%s\" %s. Sending them to that server now.",
                    target.m_5446_().getString(), jailName, forHow);
        } else {
            ChatOutputHandler.chatConfirmation(ctx.getSource(), "Jailed %s in \"%s\" %s.",
                    target.m_5446_().getString(), jailName, forHow);
            // A non-blank reason is appended in parentheses, for example "You have been jailed for
            // 2h (spamming)."
            ChatOutputHandler.chatError(target, "You have been jailed %s%s.", forHow, reason.isBlank() ? "" : " (" + reason + ")");
        }
        return 1;
    }

}
