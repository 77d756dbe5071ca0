package net.bravotec.shuruisutilities.commands.util;

import java.util.Locale;
import java.util.Map;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.UserIdent;

/**
 * Decides, for a player who may not be on this server, whether they may run a parsed command:
 * the check the cross-server forwarding and inventory views make before acting for them.
 */
public final class CommandExecutionGuard {

    private CommandExecutionGuard() {}

    /** Whether the profile is on this server's operator list. */
    public static boolean isOperator(GameProfile profile, MinecraftServer server) {
        return profile != null && server != null && server.m_6846_().m_11303_(profile);
    }

    /**
     * The first {@code command.<path>} node the player lacks, without its "command." prefix, or
     * null when they hold all of them. The path grows by each literal of the typed command
     * ({@code command.rg}, {@code command.rg.prune}); below the root only nodes that are registered
     * are checked, since a sub-command without a node of its own rides on its parent's. A root
     * the parse did not reach (none here, or hidden from the player) is the typed word's node.
     */
    public static String firstDeniedNode(ParseResults<CommandSourceStack> parse, UserIdent ident, MinecraftServer server) {
        if (APIRegistry.perms == null || parse == null) return null;
        if (parse.getContext().getNodes().isEmpty()) {
            String typed = parse.getReader().getString().trim();
            String root = (typed.startsWith("/") ? typed.substring(1) : typed).split("\\s+")[0].toLowerCase(Locale.ROOT);
            return root.isEmpty() || APIRegistry.perms.checkUserPermission(ident, "command." + root) ? null : root;
        }
        Map<String, ?> registered = APIRegistry.perms.getRegisteredPermissions();
        StringBuilder path = new StringBuilder();
        for (ParsedCommandNode<CommandSourceStack> parsed : parse.getContext().getNodes()) {
            if (!(parsed.getNode() instanceof LiteralCommandNode)) continue;
            boolean root = path.length() == 0;
            if (!root) path.append('.');
            path.append(parsed.getNode().getName().toLowerCase(Locale.ROOT));
            String node = "command." + path;
            if ((root || registered.containsKey(node)) && !APIRegistry.perms.checkUserPermission(ident, node)) {
                return path.toString();
            }
        }
        return null;
    }
}
