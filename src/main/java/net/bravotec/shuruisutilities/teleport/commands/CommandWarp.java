/*
 * Handles the server-wide warps. getWarps gives a sorted snapshot, taken from the shard layer's
 * global warps while ShardSync is active or else from every Warp file, and processCommandPlayer
 * lists, teleports, sets or deletes against it. Listing and teleporting are open to all players,
 * while set and delete also need PERM_ADMIN. Changes go to the shared table through ShardExecutor
 * when sharded, otherwise straight to the typed store under the lowercased name.
 */
package net.bravotec.shuruisutilities.teleport.commands;

import java.util.Map;
import java.util.TreeMap;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.commons.selections.WarpPoint;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.core.misc.TeleportHelper;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.shard.ShardExecutor;
import net.bravotec.shuruisutilities.shard.ShardSync;
import net.bravotec.shuruisutilities.shard.ShardWarps;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/**
 * {@code /warp [name]}: the server's named warps, one JSON file each under the typed store's
 * {@code Warp} folder (the folder the shards share). {@code /warp set|delete <name>} needs
 * {@value #PERM_ADMIN}.
 */
public class CommandWarp extends ShuruisUtilitiesCommandBuilder {

    public static final String PERM_ADMIN = "su.warp.admin";

    /** A stored warp: a point with the file's name as its key. */
    public static class Warp extends WarpPoint {
        public Warp(ServerPlayer player) {
            super(player);
        }
    }

    public CommandWarp(boolean enabled) {
        super(enabled);
    }

    /** Every warp by name, as stored now: the network's shared warps while the server is part of one. */
    public static Map<String, WarpPoint> getWarps() {
        // TreeMap sorts the names in string order and is a fresh copy, so callers may change it
        // without affecting the store.
        if (ShardSync.active()) return new TreeMap<>(ShardWarps.globalWarps());
        // Reads every stored Warp file on each call, keyed by file name.
        return new TreeMap<>(DataManager.getInstance().loadAll(Warp.class));
    }

    @Override
    @NotNull
    public String getPrimaryAlias() {
        return "warp";
    }

    @Override
    public boolean canConsoleUseCommand() {
        // Players only, since setting a warp and teleporting both need a ServerPlayer.
        return false;
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        return DefaultPermissionLevel.ALL;
    }

    @Override
    public void registerExtraPermissions() {
        // Ops get set and delete by default; other players need it granted.
        APIRegistry.perms.registerPermission(PERM_ADMIN, DefaultPermissionLevel.OP, "Set and delete warps");
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // Same shape as /pwarp: literal set and delete branches, a bare name for go, and no
        // argument for list, each passing the mode word that processCommandPlayer checks.
        return baseBuilder
                .then(Commands.m_82127_("set").then(Commands.m_82129_("name", StringArgumentType.word())
                        .executes(ctx -> execute(ctx, "set"))))
                .then(Commands.m_82127_("delete").then(Commands.m_82129_("name", StringArgumentType.word())
                        .executes(ctx -> execute(ctx, "delete"))))
                .then(Commands.m_82129_("name", StringArgumentType.word()).executes(ctx -> execute(ctx, "go")))
                .executes(ctx -> execute(ctx, "list"));
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) {
        ServerPlayer player = getServerPlayer(ctx.getSource());
        // Listing is handled before the name argument is read, because the bare command has none.
        if (params.equals("list")) {
            Map<String, WarpPoint> warps = getWarps();
            ChatOutputHandler.chatNotification(ctx.getSource(), warps.isEmpty() ? "There are no warps." : "Warps: " + String.join(", ", warps.keySet()));
            return 1;
        }
        // Lowercased with the root locale, so names match regardless of case.
        String name = StringArgumentType.getString(ctx, "name").toLowerCase(java.util.Locale.ROOT);
        // Only go is open to everyone; set and delete stop here without PERM_ADMIN.
        if (!params.equals("go") && !hasPermission(ctx.getSource(), PERM_ADMIN)) {
            ChatOutputHandler.chatError(ctx.getSource(), "You do not have permission to change warps.");
            return 1;
        }
        switch (params) {
            case "set" -> {
                Warp warp = new Warp(player);
                // The shared table is written off the server thread, as the shard layer's database I/O is.
                if (ShardSync.active()) ShardExecutor.submit(() -> ShardWarps.saveGlobal(name, warp));
                else DataManager.getInstance().save(warp, name);
                // When sharded, this reply is sent as soon as the write is queued, before the
                // shared table has it.
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Warp %s set here.", name);
            }
            case "delete" -> {
                // The existence check reads the same source getWarps uses, so an unknown name gets
                // an error instead of a silent delete.
                if (!getWarps().containsKey(name)) {
                    ChatOutputHandler.chatError(ctx.getSource(), "There is no warp called %s.", name);
                    return 1;
                }
                if (ShardSync.active()) ShardExecutor.submit(() -> ShardWarps.deleteGlobal(name));
                else DataManager.getInstance().delete(Warp.class, name);
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Warp %s deleted.", name);
            }
            default -> {
                // Any other mode is go, and the name must be in the current snapshot.
                WarpPoint warp = getWarps().get(name);
                if (warp == null) {
                    ChatOutputHandler.chatError(ctx.getSource(), "There is no warp called %s.", name);
                    return 1;
                }
                TeleportHelper.teleport(player, warp, "warp");
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Warped to %s.", name);
            }
        }
        return 1;
    }
}
