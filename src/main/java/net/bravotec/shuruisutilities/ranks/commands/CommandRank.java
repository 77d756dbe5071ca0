/*
 * Provides the /rank command. Anyone, whether a player or the console, can list the defined ranks.
 * Holders of the ranks admin permission can also bind a rank to a permission group, unbind it, or
 * reload the badge assets. The builder's tree passes each subcommand to one shared handler as a
 * key string, and the player and console overrides both call it, so both sources behave alike. A
 * group's rank is stored as a group permission property and then pushed to every client at once
 * through the module's broadcast.
 */
package net.bravotec.shuruisutilities.ranks.commands;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.ranks.ModuleRanks;
import net.bravotec.shuruisutilities.ranks.RankAssetServer;
import net.bravotec.shuruisutilities.ranks.RankManager;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

public class CommandRank extends ShuruisUtilitiesCommandBuilder {

    public CommandRank(boolean enabled) {
        super(enabled);
    }

    @Override
    public @NotNull String getPrimaryAlias() {
        return "rank";
    }

    @Override
    public boolean canConsoleUseCommand() {
        return true;
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        // ALL lets everyone reach the command; the admin subcommands are gated separately by the
        // requires checks in the tree.
        return DefaultPermissionLevel.ALL;
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // Running bare /rank is the same as /rank list. The three admin branches use requires, so
        // a source without the admin permission can neither run them nor be offered them. Group
        // and rank are single-word arguments.
        return this.baseBuilder
                .then(Commands.m_82127_("list").executes(ctx -> execute(ctx, "list")))
                .then(Commands.m_82127_("setgroup").requires(s -> hasPermission(s, ModuleRanks.PERM_ADMIN))
                        .then(Commands.m_82129_("group", StringArgumentType.word())
                                .then(Commands.m_82129_("rank", StringArgumentType.word())
                                        .executes(ctx -> execute(ctx, "setgroup")))))
                .then(Commands.m_82127_("cleargroup").requires(s -> hasPermission(s, ModuleRanks.PERM_ADMIN))
                        .then(Commands.m_82129_("group", StringArgumentType.word())
                                .executes(ctx -> execute(ctx, "cleargroup"))))
                .then(Commands.m_82127_("reloadassets").requires(s -> hasPermission(s, ModuleRanks.PERM_ADMIN))
                        .executes(ctx -> execute(ctx, "reloadassets")))
                .executes(ctx -> execute(ctx, "list"));
    }

    private int handle(CommandContext<CommandSourceStack> ctx, String params) {
        switch (params) {
            case "list" -> {
                StringBuilder sb = new StringBuilder();
                for (RankManager.Rank r : RankManager.all()) sb.append(r.name()).append(", ");
                // Names are joined with a trailing separator that is then cut off: ranks A and B
                // give "A, B, " and print "Ranks: A, B". With no ranks the buffer stays empty and
                // "(none)" is shown.
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Ranks: " + (sb.length() == 0 ? "(none)" : sb.substring(0, sb.length() - 2)));
                return 1;
            }
            case "setgroup" -> {
                String group = StringArgumentType.getString(ctx, "group");
                String rank = StringArgumentType.getString(ctx, "rank");
                // Only the rank is checked; the group name goes to the permission system as typed.
                // Every branch here returns 1, whether or not it succeeded.
                if (RankManager.get(rank) == null) {
                    ChatOutputHandler.chatError(ctx.getSource(), "No such rank: " + rank);
                    return 1;
                }
                // Stores the name taken from the looked-up rank rather than the typed text. It
                // then broadcasts at once, so online clients don't wait for the module's periodic
                // change check.
                APIRegistry.perms.setGroupPermissionProperty(group, "su.rank", RankManager.get(rank).name());
                ModuleRanks.broadcast();
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Group '" + group + "' rank set to " + rank + ".");
                return 1;
            }
            case "cleargroup" -> {
                String group = StringArgumentType.getString(ctx, "group");
                // Clearing writes an empty value, which is the same default the su.rank property
                // is registered with; the property itself is not removed.
                APIRegistry.perms.setGroupPermissionProperty(group, "su.rank", "");
                ModuleRanks.broadcast();
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Group '" + group + "' rank cleared.");
                return 1;
            }
            case "reloadassets" -> {
                RankAssetServer.reload();
                ChatOutputHandler.chatConfirmation(ctx.getSource(),
                        "Re-read the rank badge folder and pushed it to everyone online.");
                return 1;
            }
        }
        return 1;
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        return handle(ctx, params);
    }

    @Override
    public int processCommandConsole(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        return handle(ctx, params);
    }
}
