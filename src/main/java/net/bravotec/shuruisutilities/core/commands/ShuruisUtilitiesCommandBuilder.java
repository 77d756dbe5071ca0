package net.bravotec.shuruisutilities.core.commands;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.util.CommandUtils;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the SU commands. A command names its aliases, its default permission level and whether
 * the console may run it, and extends {@link #baseBuilder} (the literal of the alias being
 * registered) in {@link #setExecution()}. {@code SUCommandManager} registers it under every alias,
 * behind the node {@code command.<alias>}.
 *
 * <p>{@link #execute} sends a player to {@link #processCommandPlayer} and the console to
 * {@link #processCommandConsole}, and refuses the console when {@link #canConsoleUseCommand()} is
 * false.
 */
public abstract class ShuruisUtilitiesCommandBuilder extends CommandUtils {

    /** The literal of the alias being registered; set by the registration before setExecution. */
    protected LiteralArgumentBuilder<CommandSourceStack> baseBuilder;

    /** False leaves the command unregistered. */
    private final boolean enabled;

    public ShuruisUtilitiesCommandBuilder(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @NotNull
    public abstract String getPrimaryAlias();

    /** Further names for the same command; none unless a command lists some. */
    protected String[] getDefaultSecondaryAliases() {
        return new String[0];
    }

    public abstract boolean canConsoleUseCommand();

    public abstract DefaultPermissionLevel getPermissionLevel();

    public abstract LiteralArgumentBuilder<CommandSourceStack> setExecution();

    /**
     * Hook for a command with nodes beyond {@code command.<alias>}: called at registration while
     * the permission system exists. A command with no further nodes has nothing to add.
     */
    public void registerExtraPermissions() {
    }

    /** The command's own node. */
    public String getPermissionNode() {
        return "command." + getPrimaryAlias();
    }

    /** Every alias, the primary first. */
    public List<String> getAliases() {
        List<String> out = new ArrayList<>();
        out.add(getPrimaryAlias());
        String[] secondary = getDefaultSecondaryAliases();
        if (secondary != null) {
            for (String s : secondary) {
                if (s != null && !s.isBlank() && !out.contains(s)) out.add(s);
            }
        }
        return out;
    }

    /**
     * The command's tree under one alias. The tree is built afresh for each alias, so every alias
     * answers exactly as the primary does, and every alias is gated by the command's own node.
     */
    public LiteralArgumentBuilder<CommandSourceStack> buildTree(String alias) {
        baseBuilder = Commands.m_82127_(alias).requires(this::canUse);
        return setExecution();
    }

    public int execute(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        if (src.m_81373_() instanceof ServerPlayer) {
            return processCommandPlayer(ctx, params);
        }
        if (!canConsoleUseCommand()) {
            ChatOutputHandler.chatError(src, "This command can only be used by a player.");
            return 0;
        }
        return processCommandConsole(ctx, params);
    }

    /** A command that answers players and console alike handles a player as it does the console. */
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        return processCommandConsole(ctx, params);
    }

    /** Reached only by a command that lets the console in without saying what the console gets. */
    public int processCommandConsole(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        ChatOutputHandler.chatError(ctx.getSource(), "This command can only be used by a player.");
        return 0;
    }

    // ---- helpers for the commands -----------------------------------------

    /** The player behind a source, or null for the console and command blocks. */
    public ServerPlayer getServerPlayer(CommandSourceStack src) {
        return src.m_81373_() instanceof ServerPlayer p ? p : null;
    }

    /**
     * Whether a source holds a node. The console and other non-player sources hold every node.
     * Without the permission system, operators hold every node and nobody else does.
     */
    public boolean hasPermission(CommandSourceStack src, String node) {
        if (!(src.m_81373_() instanceof ServerPlayer player)) return true;
        if (APIRegistry.perms == null) return src.m_6761_(2);
        return APIRegistry.perms.checkPermission(player, node);
    }

    /** Whether a source may run this command at all: its own node, or its default level without the permission system. */
    public boolean canUse(CommandSourceStack src) {
        if (!(src.m_81373_() instanceof ServerPlayer)) return true;
        if (APIRegistry.perms != null) return hasPermission(src, getPermissionNode());
        return switch (getPermissionLevel()) {
            case ALL -> true;
            case OP -> src.m_6761_(2);
            default -> false;
        };
    }

    /** Names of the players on this server. */
    public List<String> getAllPlayernames() {
        List<String> out = new ArrayList<>();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return out;
        for (ServerPlayer p : server.m_6846_().m_11314_()) out.add(p.m_36316_().getName());
        return out;
    }
}
