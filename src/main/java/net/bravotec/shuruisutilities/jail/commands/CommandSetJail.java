/*
 * Dispatches three sub-forms of one command into a single execute method, picked by a mode word:
 * list prints the names in JailModule.getJails(), delete removes a stored JailPoint, and set saves
 * a new JailPoint built from the calling player under the given name. Delete and set both write
 * through DataManager and then call JailModule.reloadJails(), so the jail names that the checks
 * and the suggestion provider read include the change. The deljail alias reuses the set path and
 * is turned into a delete by inspecting the typed input.
 */
package net.bravotec.shuruisutilities.jail.commands;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.jail.JailModule;
import net.bravotec.shuruisutilities.jail.JailPoint;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * {@code /setjail <name>} sets the named jail to the player's current location.
 * {@code /setjail list} lists the jails and {@code /setjail delete <name>} removes one.
 */
public class CommandSetJail extends ShuruisUtilitiesCommandBuilder {

    public CommandSetJail(boolean enabled) {
        super(enabled);
    }

    @Override
    @NotNull
    public String getPrimaryAlias() {
        return "setjail";
    }

    @Override
    protected String[] getDefaultSecondaryAliases() {
        // The aliases carry the same argument tree, so /jails list and /deljail <name> parse
        // exactly like /setjail list and /setjail <name>.
        return new String[]{"deljail", "jails"};
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        return DefaultPermissionLevel.OP;
    }

    @Override
    public boolean canConsoleUseCommand() {
        return false;
    }

    /** Suggests the jails that already exist, for {@code /setjail delete}. */
    public static final SuggestionProvider<CommandSourceStack> SUGGEST_JAILS = (ctx, builder) ->
            SharedSuggestionProvider.m_82970_(JailModule.getJails().keySet(), builder);

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // Brigadier tries a matching literal child before the bare name argument, so the words
        // list and delete always select those branches and can never be saved as jail names
        // through this tree.
        return baseBuilder.then(Commands.m_82127_("list").executes(c -> execute(c, "list")))
                .then(Commands.m_82127_("delete")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests(SUGGEST_JAILS).executes(c -> execute(c, "delete"))))
                .then(Commands.m_82129_("name", StringArgumentType.word()).executes(c -> execute(c, "set")));
    }

    @Override
    public int execute(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        if (params.equals("list")) {
            Set<String> names = JailModule.getJails().keySet();
            ChatOutputHandler.chatConfirmation(ctx.getSource(), names.isEmpty() ? "No jails defined."
                    : "Jails: " + StringUtils.join(names, ", "));
            return 1;
        }
        // Only the delete and set branches declare a name argument, which is why the list branch
        // has to return before this read.
        String name = StringArgumentType.getString(ctx, "name");
        // "/deljail <name>" reaches the shared name branch, so the alias itself asks for delete.
        if (params.equals("set") && ctx.getInput().replaceFirst("^/", "").toLowerCase().startsWith("deljail"))
            params = "delete";
        // Example: the input "/DelJail spawn" becomes "deljail spawn" after the slash is stripped
        // and the text lowercased, so it is handled here; "/setjail spawn" keeps the set mode.
        if (params.equals("delete")) {
            // Only names in the currently loaded jail map can be deleted; any other name gets an
            // error, and nothing is sent to DataManager.
            if (!JailModule.getJails().containsKey(name)) {
                ChatOutputHandler.chatError(ctx.getSource(), "No jail named \"%s\".", name);
                return 1;
            }
            DataManager.getInstance().delete(JailPoint.class, name);
            // The reload runs after the delete so that later lookups and suggestions no longer
            // offer the removed name.
            JailModule.reloadJails();
            ChatOutputHandler.chatConfirmation(ctx.getSource(), "Deleted jail \"%s\".", name);
            return 1;
        }
        // Console use is disabled for this command, so the source here is expected to be a player,
        // and the new JailPoint is built from that player.
        ServerPlayer player = ctx.getSource().m_81375_();
        DataManager.getInstance().save(new JailPoint(player), name);
        JailModule.reloadJails();
        ChatOutputHandler.chatConfirmation(ctx.getSource(), "Set jail \"%s\" to your current location.", name);
        return 1;
    }

}
