/*
 * Registers an /rg modules command tree that shows and changes the module switches kept by
 * SuiteModules. The bare command and its list branch both run list, while set takes a string key
 * and a boolean value. The list handler shows each key's own value and colours it by
 * SuiteModules.on, which also checks the key's dot-separated parents. The set handler rejects
 * unknown keys before writing through SuiteModules.set. Both handlers return 1, except 0 for an
 * unknown key.
 */
package net.bravotec.dev.sdu.modules;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

/**
 * {@code /rg modules}: read and set the operator's module switchboard.
 *
 * <p>The file is the source of truth; this command reads it and writes changes back to it.
 */
public final class ModulesCommand {

    private ModulesCommand() {}

    /**
     * Suggestions come only from catalogue entries, so keys found only in the file are not
     * offered, though set still accepts them because known also checks file keys.
     */
    private static final SuggestionProvider<CommandSourceStack> KEYS = (ctx, builder) ->
            SharedSuggestionProvider.m_82981_(
                    ModuleCatalog.entries().stream().map(ModuleCatalog.Entry::key), builder);

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("rg")
                .then(Commands.m_82127_("modules")
                        .requires(src -> src.m_6761_(2))
                        .executes(ModulesCommand::list)
                        .then(Commands.m_82127_("list").executes(ModulesCommand::list))
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("key", StringArgumentType.string())
                                        .suggests(KEYS)
                                        .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                                .executes(ModulesCommand::set))))));
    }

    private static int list(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        Map<String, Boolean> all = SuiteModules.snapshot();

        src.m_288197_(() -> Component.m_237113_("Modules (config/dmz_ragnarok/modules.cfg)")
                .m_130940_(ChatFormatting.GOLD), false);

        int off = 0;
        for (Map.Entry<String, Boolean> e : all.entrySet()) {
            // self is the key's own switch, while effective walks every prefix. With Space = false
            // and Space.Travel = true, the Space.Travel line reads true with the parent suffix,
            // turns red and counts as not running.
            boolean self = e.getValue();
            // A parent off takes the branch with it; say so rather than lying with a green line.
            boolean effective = SuiteModules.on(e.getKey());
            if (!effective) {
                off++;
            }
            String suffix = (self && !effective) ? " (off: a parent is disabled)" : "";
            ChatFormatting colour = effective ? ChatFormatting.GREEN : ChatFormatting.RED;
            src.m_288197_(() -> Component.m_237113_("  " + e.getKey() + " = " + self + suffix)
                    .m_130940_(colour), false);
        }
        // The chat lambda needs an effectively final value, and off is changed inside the loop, so
        // its final count is copied here.
        int disabled = off;
        src.m_288197_(() -> Component.m_237113_(all.size() + " switches, " + disabled + " not running.")
                .m_130940_(ChatFormatting.GRAY), false);
        src.m_288197_(() -> Component.m_237113_("  These are the operator's switches only. A server key decides separately what may run at all; the startup log names anything it withheld.")
                .m_130940_(ChatFormatting.DARK_GRAY), false);
        return 1;
    }

    private static int set(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String key = StringArgumentType.getString(ctx, "key");
        boolean value = BoolArgumentType.getBool(ctx, "value");

        if (!SuiteModules.known(key)) {
            src.m_81352_(Component.m_237113_("No such module key: " + key + ". Run /rg modules to list them."));
            return 0;
        }
        // A false result means the value was already stored, so nothing is written and the command
        // still reports success.
        boolean changed = SuiteModules.set(key, value);
        if (!changed) {
            src.m_288197_(() -> Component.m_237113_(key + " is already " + value + ".")
                    .m_130940_(ChatFormatting.GRAY), false);
            return 1;
        }
        src.m_288197_(() -> Component.m_237113_(key + " = " + value + ", written to modules.cfg.")
                .m_130940_(ChatFormatting.GREEN), true);
        src.m_288197_(() -> Component.m_237113_("Takes effect on the next server start.")
                .m_130940_(ChatFormatting.YELLOW), false);
        return 1;
    }
}
