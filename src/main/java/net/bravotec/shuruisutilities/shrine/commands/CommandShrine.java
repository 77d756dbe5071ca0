/*
 * Defines an operator-only, player-only /shrine command tree for managing shrines by name. Each
 * subcommand calls execute with a fixed tag string, and processCommandPlayer switches on that tag.
 * Each branch fetches the ShrineManager from ModuleShrine, then looks up or edits a Shrine by its
 * name argument. Each set* branch calls mgr.save() right after changing a field. Setup happens in
 * separate steps: create makes an entry, the set* subcommands fill it in, and bind attaches the
 * block the player is looking at.
 */
package net.bravotec.shuruisutilities.shrine.commands;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.compat.DmzBridge;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.shrine.ConfigShrine;
import net.bravotec.shuruisutilities.shrine.ModuleShrine;
import net.bravotec.shuruisutilities.shrine.Shrine;
import net.bravotec.shuruisutilities.shrine.ShrineManager;
import net.bravotec.shuruisutilities.util.StringUtil;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

/**
 * Operator commands for defining shrines. Two-step defining: "create" a shrine,
 * configure it (type/stat/percent/duration/cooldown/name), then "bind" the block
 * you're looking at to it.
 */
public class CommandShrine extends ShuruisUtilitiesCommandBuilder {
    /**
     * Passes the enabled flag straight to the base builder; the class keeps no instance state of
     * its own, only the static suggestion providers below.
     */
    public CommandShrine(boolean enabled) {
        super(enabled);
    }

    /**
     * Suggests the names of existing shrines. When ModuleShrine has no manager it offers an empty
     * list instead of failing, which mirrors the null check at the top of processCommandPlayer.
     */
    public static final com.mojang.brigadier.suggestion.SuggestionProvider<net.minecraft.commands.CommandSourceStack> SUGGEST_SHRINES =
            (ctx, b) -> net.minecraft.commands.SharedSuggestionProvider
                    .m_82970_(ModuleShrine.getManager() == null ? java.util.Collections.emptyList()
                            : ModuleShrine.getManager().getShrineNames(), b);

    /**
     * These are the same two strings settype accepts, but the argument is a free word, so they are
     * hints only; the real check happens when the command runs.
     */
    public static final com.mojang.brigadier.suggestion.SuggestionProvider<net.minecraft.commands.CommandSourceStack> SUGGEST_TYPES =
            (ctx, b) -> net.minecraft.commands.SharedSuggestionProvider.m_82967_(new String[]{"STAT", "TP"}, b);

    /**
     * Suggests every key in DmzBridge.STAT_KEYS, while setstat validates against ConfigShrine
     * instead, so a suggested key can still be rejected if the config does not allow it.
     */
    public static final com.mojang.brigadier.suggestion.SuggestionProvider<net.minecraft.commands.CommandSourceStack> SUGGEST_STATS =
            (ctx, b) -> net.minecraft.commands.SharedSuggestionProvider.m_82967_(DmzBridge.STAT_KEYS, b);

    @Override
    public String getPrimaryAlias() {
        return "shrine";
    }

    @Override
    public boolean canConsoleUseCommand() {
        // Keeps the console out: processCommandPlayer resolves a player before the switch, and
        // bind and unbind need one to trace from.
        return false;
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        // Applies to the whole tree; no subcommand sets a level of its own.
        return DefaultPermissionLevel.OP;
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // Each leaf's tag must match a case label in processCommandPlayer exactly, because an
        // unmatched tag falls through the switch silently. Argument names must match too: require
        // reads "name", and the branches read "type", "stat", "percent", "seconds" and "display"
        // by these exact strings. Bounds are enforced here: percent must be at least 0, duration
        // at least 1 second and cooldown at least 0, so the executor never sees lower values.
        return baseBuilder
                // Creation & removal
                .then(Commands.m_82127_("create")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .executes(c -> execute(c, "create"))))
                .then(Commands.m_82127_("delete")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests(SUGGEST_SHRINES)
                                .executes(c -> execute(c, "delete"))))
                .then(Commands.m_82127_("list")
                        .executes(c -> execute(c, "list")))
                .then(Commands.m_82127_("info")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests(SUGGEST_SHRINES)
                                .executes(c -> execute(c, "info"))))
                // Configuration
                .then(Commands.m_82127_("settype")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests(SUGGEST_SHRINES)
                                .then(Commands.m_82129_("type", StringArgumentType.word())
                                        .suggests(SUGGEST_TYPES)
                                        .executes(c -> execute(c, "settype")))))
                .then(Commands.m_82127_("setstat")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests(SUGGEST_SHRINES)
                                .then(Commands.m_82129_("stat", StringArgumentType.word())
                                        .suggests(SUGGEST_STATS)
                                        .executes(c -> execute(c, "setstat")))))
                .then(Commands.m_82127_("setpercent")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests(SUGGEST_SHRINES)
                                .then(Commands.m_82129_("percent", com.mojang.brigadier.arguments.DoubleArgumentType.doubleArg(0))
                                        .executes(c -> execute(c, "setpercent")))))
                .then(Commands.m_82127_("setduration")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests(SUGGEST_SHRINES)
                                .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(1))
                                        .executes(c -> execute(c, "setduration")))))
                .then(Commands.m_82127_("setcooldown")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests(SUGGEST_SHRINES)
                                .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(0))
                                        .executes(c -> execute(c, "setcooldown")))))
                .then(Commands.m_82127_("setname")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests(SUGGEST_SHRINES)
                                .then(Commands.m_82129_("display", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                                        .executes(c -> execute(c, "setname")))))
                // Binding to the looked-at block
                .then(Commands.m_82127_("bind")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests(SUGGEST_SHRINES)
                                .executes(c -> execute(c, "bind"))))
                .then(Commands.m_82127_("unbind")
                        .executes(c -> execute(c, "unbind")));
    }

    /**
     * Every path returns 1, including rejected input, so the outcome is reported only through chat
     * confirmations and errors.
     */
    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        ShrineManager mgr = ModuleShrine.getManager();
        // ModuleShrine may return null here, and checking once up front keeps every branch below
        // from dereferencing a missing manager.
        if (mgr == null) {
            ChatOutputHandler.chatError(ctx.getSource(), "Shrine system not ready.");
            return 1;
        }

        // Only bind and unbind use the player, as the origin of the look trace.
        ServerPlayer player = getServerPlayer(ctx.getSource());

        switch (params) {
            case "create" -> {
                String name = StringArgumentType.getString(ctx, "name");
                // A false result from createShrine is reported to the player as a name clash.
                if (mgr.createShrine(name)) {
                    ChatOutputHandler.chatConfirmation(ctx.getSource(),
                            "Created shrine '%s'. Configure it with /shrine settype/setstat/setpercent, then /shrine bind (looking at a block).",
                            name);
                } else {
                    ChatOutputHandler.chatError(ctx.getSource(), "A shrine named '%s' already exists.", name);
                }
            }
            case "delete" -> {
                String name = StringArgumentType.getString(ctx, "name");
                if (mgr.deleteShrine(name)) {
                    ChatOutputHandler.chatConfirmation(ctx.getSource(), "Deleted shrine '%s'.", name);
                } else {
                    ChatOutputHandler.chatError(ctx.getSource(), "No shrine named '%s'.", name);
                }
            }
            case "list" -> {
                // An empty set prints a single line instead of a bare "Shrines:" header.
                if (mgr.getShrineNames().isEmpty()) {
                    ChatOutputHandler.chatConfirmation(ctx.getSource(), "No shrines defined.");
                } else {
                    ChatOutputHandler.chatConfirmation(ctx.getSource(), "Shrines:");
                    for (String n : mgr.getShrineNames()) {
                        // Each name from getShrineNames is expected to resolve to a Shrine, since
                        // s is dereferenced without a check.
                        Shrine s = mgr.getShrine(n);
                        // STAT shrines show their stat key and any other type shows TP. With
                        // percent 12.46, duration 60 and cooldown 300, the line reads "- altar
                        // (KEY +12.5%, 60s, cd 300s)", because %% prints a literal percent sign
                        // and the percent is rounded to one decimal.
                        String what = s.type == Shrine.Type.STAT ? s.statKey : "TP";
                        ChatOutputHandler.chatConfirmation(ctx.getSource(), "- %s (%s +%s%%, %ss, cd %ss)",
                                n, what, String.format("%.1f", s.percent),
                                s.durationSeconds, s.cooldownSeconds);
                    }
                }
            }
            case "info" -> {
                // require sends the not-found error itself, so the caller only needs to break on
                // null; the other lookups below follow the same pattern.
                Shrine s = require(ctx, mgr);
                if (s == null) break;
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Shrine '%s':", s.name);
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "  type: %s", s.type);
                // The stat line appears only for STAT shrines, matching how list chooses between
                // the stat key and TP.
                if (s.type == Shrine.Type.STAT)
                    ChatOutputHandler.chatConfirmation(ctx.getSource(), "  stat: %s", s.statKey);
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "  percent: %s%%", String.format("%.1f", s.percent));
                // Each time value is shown twice, as raw seconds and as
                // StringUtil.formatDuration's readable form of the same number.
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "  duration: %ss (%s)", s.durationSeconds,
                        StringUtil.formatDuration(s.durationSeconds));
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "  cooldown: %ss (%s)", s.cooldownSeconds,
                        StringUtil.formatDuration(s.cooldownSeconds));
                // The display line comes from s.label(), not from the raw displayName field.
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "  display: %s", s.label());
            }
            case "settype" -> {
                Shrine s = require(ctx, mgr);
                if (s == null) break;
                // Upper-casing with Locale.ROOT lets "tp" or "Tp" pass and avoids case rules that
                // vary by locale.
                String type = StringArgumentType.getString(ctx, "type").toUpperCase(java.util.Locale.ROOT);
                // This check runs before Enum.valueOf, which would throw IllegalArgumentException
                // for an unknown name; the user gets a chat error instead.
                if (!type.equals("STAT") && !type.equals("TP")) {
                    ChatOutputHandler.chatError(ctx.getSource(), "Type must be STAT or TP.");
                    break;
                }
                s.type = Shrine.Type.valueOf(type);
                mgr.save();
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Set type of '%s' to %s.", s.name, s.type);
            }
            case "setstat" -> {
                Shrine s = require(ctx, mgr);
                if (s == null) break;
                // The stat is upper-cased the same way before validation, so any key set through
                // this branch is stored in upper case.
                String stat = StringArgumentType.getString(ctx, "stat").toUpperCase(java.util.Locale.ROOT);
                // A rejected key gets the full contents of ConfigShrine.allowedStats in the error
                // message.
                if (!ConfigShrine.isStatAllowed(stat)) {
                    ChatOutputHandler.chatError(ctx.getSource(),
                            "Stat '%s' is not a valid/allowed stat. Allowed: %s",
                            stat, String.join(", ", ConfigShrine.allowedStats));
                    break;
                }
                s.statKey = stat;
                mgr.save();
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Set stat of '%s' to %s.", s.name, stat);
            }
            case "setpercent" -> {
                Shrine s = require(ctx, mgr);
                if (s == null) break;
                double pct = com.mojang.brigadier.arguments.DoubleArgumentType.getDouble(ctx, "percent");
                // A maxPercent of 0 or below turns the cap off. Above the cap the value is
                // clamped, not rejected: with maxPercent 50 and input 80, the player sees the cap
                // error, then 50 is stored and confirmed, so one command produces both an error
                // and a confirmation.
                if (ConfigShrine.maxPercent > 0 && pct > ConfigShrine.maxPercent) {
                    ChatOutputHandler.chatError(ctx.getSource(), "Percent capped at %s%% by config.",
                            String.format("%.1f", ConfigShrine.maxPercent));
                    pct = ConfigShrine.maxPercent;
                }
                s.percent = pct;
                mgr.save();
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Set percent of '%s' to %s%%.", s.name, String.format("%.1f", pct));
            }
            case "setduration" -> {
                Shrine s = require(ctx, mgr);
                if (s == null) break;
                // The argument bound already guarantees at least 1 second, so nothing is checked
                // again here.
                s.durationSeconds = IntegerArgumentType.getInteger(ctx, "seconds");
                mgr.save();
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Set duration of '%s' to %s.", s.name, StringUtil.formatDuration(s.durationSeconds));
            }
            case "setcooldown" -> {
                Shrine s = require(ctx, mgr);
                if (s == null) break;
                // Zero is allowed for cooldown by its argument bound, unlike duration, which needs
                // at least 1.
                s.cooldownSeconds = IntegerArgumentType.getInteger(ctx, "seconds");
                mgr.save();
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Set cooldown of '%s' to %s.", s.name, StringUtil.formatDuration(s.cooldownSeconds));
            }
            case "setname" -> {
                Shrine s = require(ctx, mgr);
                if (s == null) break;
                // The greedy argument keeps spaces, so the display name may have several words. It
                // is stored as typed and colour-formatted only for the confirmation message.
                s.displayName = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "display");
                mgr.save();
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Set display name of '%s' to %s.", s.name, ChatOutputHandler.formatColors(s.displayName));
            }
            case "bind" -> {
                String name = StringArgumentType.getString(ctx, "name");
                // This branch looks the shrine up directly instead of calling require, with the
                // same error text. The check comes before the trace, so a misspelled name never
                // reaches mgr.bind.
                if (mgr.getShrine(name) == null) {
                    ChatOutputHandler.chatError(ctx.getSource(), "No shrine named '%s'.", name);
                    break;
                }
                // raytrace yields null whenever the trace does not end on a block.
                BlockHitResult hit = raytrace(player);
                if (hit == null) {
                    ChatOutputHandler.chatError(ctx.getSource(), "Look at a block to bind it as a shrine.");
                    break;
                }
                // The binding key pairs the player's m_284548_ value with the hit's m_82425_
                // value. unbind builds the same pair, so to undo a binding the operator must look
                // at that same block.
                mgr.bind(player.m_284548_(), hit.m_82425_(), name);
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Bound block %s to shrine '%s'.", hit.m_82425_().m_123344_(), name);
            }
            case "unbind" -> {
                BlockHitResult hit = raytrace(player);
                if (hit == null) {
                    ChatOutputHandler.chatError(ctx.getSource(), "Look at the shrine block to unbind it.");
                    break;
                }
                // A false result means the looked-at block has no binding; a trace that misses was
                // already handled above.
                if (mgr.unbind(player.m_284548_(), hit.m_82425_())) {
                    ChatOutputHandler.chatConfirmation(ctx.getSource(), "Unbound shrine block %s.", hit.m_82425_().m_123344_());
                } else {
                    ChatOutputHandler.chatError(ctx.getSource(), "That block is not bound to a shrine.");
                }
            }
        }
        return 1;
    }

    /**
     * Shared lookup for branches with a "name" argument. It returns the shrine or null, and when
     * it returns null it has already sent the error, so callers simply break.
     */
    private static Shrine require(CommandContext<CommandSourceStack> ctx, ShrineManager mgr) {
        String name = StringArgumentType.getString(ctx, "name");
        Shrine shrine = mgr.getShrine(name);
        if (shrine == null) ChatOutputHandler.chatError(ctx.getSource(), "No shrine named '%s'.", name);
        return shrine;
    }

    private static BlockHitResult raytrace(ServerPlayer player) {
        // The result counts only if it is a BlockHitResult whose type is BLOCK. A miss or any
        // other hit gives null, which bind and unbind turn into their look-at-a-block errors.
        HitResult hit = player.m_19907_(6.0, 1.0F, false);
        return (hit instanceof BlockHitResult bhr && hit.m_6662_() == HitResult.Type.BLOCK) ? bhr : null;
    }
}
