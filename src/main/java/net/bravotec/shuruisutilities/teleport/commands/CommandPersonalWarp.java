/*
 * Handles a player's private warps. processCommandPlayer picks the backing map: a copy of the
 * shared personal warps when ShardWarps is active, or else the player's file from the typed store.
 * run then lists, sets, deletes or teleports against that map. Each change goes back to the store
 * the map came from: shared ones through ShardExecutor, local ones by saving the whole map under
 * the player's UUID.
 */
package net.bravotec.shuruisutilities.teleport.commands;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.commons.selections.WarpPoint;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.core.misc.TeleportHelper;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.shard.ShardExecutor;
import net.bravotec.shuruisutilities.shard.ShardWarps;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/**
 * {@code /pwarp [name]}, {@code /pwarp set|delete <name>}: each player's own warps, one JSON file
 * per player (named by UUID) under the typed store's {@code PersonalWarp} folder, or on a network
 * the shared personal warps (which carried those files over once).
 */
public class CommandPersonalWarp extends ShuruisUtilitiesCommandBuilder {

    /** One player's warps by name. */
    public static class PersonalWarp extends LinkedHashMap<String, WarpPoint> {
    }

    public CommandPersonalWarp(boolean enabled) {
        super(enabled);
    }

    @Override
    @NotNull
    public String getPrimaryAlias() {
        return "pwarp";
    }

    @Override
    public boolean canConsoleUseCommand() {
        // Players only, since run needs a ServerPlayer for its UUID, position and teleport.
        return false;
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        // Every player may use it; the warps touched are always their own, keyed by their UUID.
        return DefaultPermissionLevel.ALL;
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // The mode words passed here (set, delete, go and list) are the values
        // processCommandPlayer and run check, and a bare /pwarp lists.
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
        if (ShardWarps.active()) {
            // On a network the player's warps are the shared ones, loaded at login.
            ShardWarps.requirePersonal(player, shared -> {
                PersonalWarp warps = new PersonalWarp();
                // Copying into a new PersonalWarp lets run edit the map without changing the
                // shared map it was given.
                warps.putAll(shared);
                run(ctx, player, params, warps, true);
            });
        } else {
            // A player with no file yet gets an empty map, so list reports none and set saves
            // their first warp.
            run(ctx, player, params, DataManager.getInstance().loadAll(PersonalWarp.class)
                    .getOrDefault(player.m_20148_().toString(), new PersonalWarp()), false);
        }
        return 1;
    }

    private static void run(CommandContext<CommandSourceStack> ctx, ServerPlayer player, String params,
                            PersonalWarp warps, boolean shared) {
        UUID id = player.m_20148_();
        if (params.equals("list")) {
            ChatOutputHandler.chatNotification(ctx.getSource(), warps.isEmpty() ? "You have no personal warps." : "Your warps: " + String.join(", ", warps.keySet()));
            return;
        }
        // Lowercased with the root locale, so Home and HOME are one warp and the server's locale
        // cannot change the letters.
        String name = StringArgumentType.getString(ctx, "name").toLowerCase(Locale.ROOT);
        switch (params) {
            case "set" -> {
                // The new point is built from the player and replaces any warp of that name in the
                // map.
                WarpPoint point = new WarpPoint(player);
                warps.put(name, point);
                // The shared table is written off the server thread, as the shard layer's database I/O is.
                if (shared) ShardExecutor.submit(() -> ShardWarps.savePersonal(id, name, point));
                else DataManager.getInstance().save(warps, id.toString());
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Personal warp %s set here.", name);
            }
            case "delete" -> {
                // remove returns null when the name was absent, which is the not-found case, and
                // nothing is saved then.
                if (warps.remove(name) == null) {
                    ChatOutputHandler.chatError(ctx.getSource(), "You have no warp called %s.", name);
                    return;
                }
                if (shared) ShardExecutor.submit(() -> ShardWarps.deletePersonal(id, name));
                else DataManager.getInstance().save(warps, id.toString());
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Personal warp %s deleted.", name);
            }
            default -> {
                // Any other mode is go, and the name is looked up in the same map that listing
                // uses.
                WarpPoint warp = warps.get(name);
                if (warp == null) {
                    ChatOutputHandler.chatError(ctx.getSource(), "You have no warp called %s.", name);
                    return;
                }
                TeleportHelper.teleport(player, warp, "warp");
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Warped to %s.", name);
            }
        }
    }
}
