/*
 * Sets a player's saga difficulty through DmzBridge, either for the sender or for a named player.
 * Both the player and console handlers first validate the difficulty word with resolveDifficulty,
 * then pass the target to applyTo. applyTo performs the change and reports the outcome to the
 * source and, when it is someone else, to the target. Naming another player needs an extra
 * permission registered in registerExtraPermissions, and the console has no self form, so it must
 * always name a player.
 */
package net.bravotec.shuruisutilities.commands.player;

import com.dragonminez.common.quest.Difficulty;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.compat.DmzBridge;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/**
 * {@code /sagadifficulty} - thin command shell around {@link DmzBridge} for setting
 * a player's DragonMineZ saga difficulty.
 */
public class CommandSagaDifficulty extends ShuruisUtilitiesCommandBuilder {

    public CommandSagaDifficulty(boolean enabled) {
        super(enabled);
    }

    @Override
    public @NotNull String getPrimaryAlias() {
        return "sagadifficulty";
    }

    @Override
    public boolean canConsoleUseCommand() {
        return true;
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        return DefaultPermissionLevel.OP;
    }

    @Override
    public void registerExtraPermissions() {
        // Checked in processCommandPlayer only when the chosen target differs from the sender,
        // separately from the command's own OP level.
        APIRegistry.perms.registerPermission("su.commands.sagadifficulty.others",
                DefaultPermissionLevel.OP, "Set another player's saga difficulty");
    }

    /**
     * Suggestions only; the word argument accepts any text, which resolveDifficulty checks
     * afterwards.
     */
    public static final SuggestionProvider<CommandSourceStack> difficulties = (ctx, builder) -> SharedSuggestionProvider.m_82967_(new String[]{"easy", "normal", "hard"}, builder);

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // Two forms: difficulty alone for the sender, or player then difficulty; both use the
        // argument name difficulty so resolveDifficulty reads it the same way.
        return baseBuilder.then(Commands.m_82129_("difficulty",
                                StringArgumentType.word())
                        .suggests(difficulties)
                        .executes(context -> execute(context, "self")))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                .then(Commands.m_82129_("difficulty",
                                StringArgumentType.word())
                        .suggests(difficulties)
                        .executes(context -> execute(context, "others"))));
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> context, String params)
            throws CommandSyntaxException {
        // Validation runs before the target is resolved, so a bad difficulty word is reported
        // before any player lookup.
        Difficulty diff = resolveDifficulty(context);
        if (diff == null) return 1; // error already reported

        ServerPlayer sender = getServerPlayer(context.getSource());

        if (params.equals("others")) {
            ServerPlayer target = EntityArgument.m_91474_(context, "player");
            // Reference comparison: naming yourself as the player skips the permission check.
            if (target != sender && !hasPermission(sender.m_20203_(), "su.commands.sagadifficulty.others")) {
                ChatOutputHandler.chatError(context.getSource(), "You do not have permission to set another player's saga difficulty.");
                return 1;
            }
            applyTo(context, target, diff);
        } else {
            applyTo(context, sender, diff);
        }
        return 1;
    }

    @Override
    public int processCommandConsole(CommandContext<CommandSourceStack> context, String params)
            throws CommandSyntaxException {
        Difficulty diff = resolveDifficulty(context);
        if (diff == null) return 1;

        if (params.equals("others")) {
            ServerPlayer target = EntityArgument.m_91474_(context, "player");
            applyTo(context, target, diff);
        } else {
            // The self form has no player to act on from the console, so nothing is changed.
            ChatOutputHandler.chatError(context.getSource(), "Console must specify a player: /sagadifficulty <player> <difficulty>");
        }
        return 1;
    }

    private Difficulty resolveDifficulty(CommandContext<CommandSourceStack> context) {
        String input = StringArgumentType.getString(context, "difficulty");
        String norm = input.toLowerCase();
        // The check is case-insensitive, so "Hard" passes, while the unchanged input is what
        // Difficulty.fromName receives.
        if (!norm.equals("easy") && !norm.equals("normal") && !norm.equals("hard")) {
            ChatOutputHandler.chatError(context.getSource(), "Unknown difficulty: " + input + " (use easy/normal/hard)");
            return null;
        }
        return Difficulty.fromName(input);
    }

    private void applyTo(CommandContext<CommandSourceStack> context, ServerPlayer target, Difficulty diff) {
        // When this check holds, the source is told the target is not online and DmzBridge is
        // never called.
        if (target.m_9232_()) {
            ChatOutputHandler.chatError(context.getSource(), String.format("Player %s is not online.", target.m_5446_().getString()));
            return;
        }
        // A false result is reported as the target having no DMZ data.
        if (DmzBridge.setSagaDifficulty(target, diff)) {
            String name = target.m_5446_().getString();
            ChatOutputHandler.chatConfirmation(context.getSource(), String.format("Set saga difficulty for %s to %s.", name, diff.name()));
            // A player setting their own difficulty gets one message, not two; a console source
            // has no entity, so the target is always notified.
            if (context.getSource().m_81373_() != target) {
                ChatOutputHandler.chatConfirmation(target, String.format("Your saga difficulty was set to %s.", diff.name()));
            }
        } else {
            ChatOutputHandler.chatError(context.getSource(), String.format("%s has no DMZ data / not available.", target.m_5446_().getString()));
        }
    }
}
