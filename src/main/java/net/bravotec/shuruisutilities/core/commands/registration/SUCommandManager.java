package net.bravotec.shuruisutilities.core.commands.registration;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Registers the SU commands on the server's dispatcher: each alias with the command's tree behind
 * its permission, the {@code command.<alias>} nodes with the command's default level, and which
 * module registered which command.
 */
public final class SUCommandManager {

    private SUCommandManager() {}

    /** Secondary aliases, lower case. */
    private static final Set<String> ALIASES = ConcurrentHashMap.newKeySet();
    /** Command name (every alias, lower case) to the lower-case name of the SU module that registered it. */
    private static final Map<String, String> COMMAND_MODULES = new ConcurrentHashMap<>();

    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    public static void registerCommand(ShuruisUtilitiesCommandBuilder command, CommandDispatcher<CommandSourceStack> dispatcher) {
        if (!command.isEnabled()) return;
        String module = callingModule();
        boolean primary = true;
        for (String alias : command.getAliases()) {
            String name = alias.toLowerCase(Locale.ROOT);
            if (!primary) ALIASES.add(name);
            primary = false;
            if (module != null) COMMAND_MODULES.put(name, module.toLowerCase(Locale.ROOT));
            if (APIRegistry.perms != null) {
                APIRegistry.perms.registerPermission("command." + alias, command.getPermissionLevel(), "Use /" + alias);
            }
            dispatcher.register(command.buildTree(alias));
        }
        if (APIRegistry.perms != null) command.registerExtraPermissions();
        LoggingHandler.sulog.debug("[commands] /{} registered by {}.", command.getPrimaryAlias(), module);
    }

    /** Whether a command name is a secondary alias of another command. */
    public static boolean isAlias(String cmdName) {
        return cmdName != null && ALIASES.contains(cmdName.toLowerCase(Locale.ROOT));
    }

    public static Map<String, String> getCommandModules() {
        return Collections.unmodifiableMap(COMMAND_MODULES);
    }

    /** The SU module whose handler is registering, found on the call stack. */
    private static String callingModule() {
        Optional<SUModule> info = WALKER.walk(frames -> frames
                .map(f -> f.getDeclaringClass().getAnnotation(SUModule.class))
                .filter(a -> a != null)
                .findFirst());
        return info.map(SUModule::name).orElse(null);
    }
}
