package net.bravotec.shuruisutilities.teleport.commands;

import java.util.LinkedHashMap;
import java.util.Locale;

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
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/**
 * {@code /pwarp [name]}, {@code /pwarp set|delete <name>}: each player's own warps, one JSON file
 * per player (named by UUID) under the typed store's {@code PersonalWarp} folder.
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
        return false;
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        return DefaultPermissionLevel.ALL;
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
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
        String key = player.m_20148_().toString();
        PersonalWarp warps = DataManager.getInstance().loadAll(PersonalWarp.class).getOrDefault(key, new PersonalWarp());
        if (params.equals("list")) {
            ChatOutputHandler.chatNotification(ctx.getSource(), warps.isEmpty() ? "You have no personal warps." : "Your warps: " + String.join(", ", warps.keySet()));
            return 1;
        }
        String name = StringArgumentType.getString(ctx, "name").toLowerCase(Locale.ROOT);
        switch (params) {
            case "set" -> {
                warps.put(name, new WarpPoint(player));
                DataManager.getInstance().save(warps, key);
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Personal warp %s set here.", name);
            }
            case "delete" -> {
                if (warps.remove(name) == null) {
                    ChatOutputHandler.chatError(ctx.getSource(), "You have no warp called %s.", name);
                    return 1;
                }
                DataManager.getInstance().save(warps, key);
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Personal warp %s deleted.", name);
            }
            default -> {
                WarpPoint warp = warps.get(name);
                if (warp == null) {
                    ChatOutputHandler.chatError(ctx.getSource(), "You have no warp called %s.", name);
                    return 1;
                }
                TeleportHelper.teleport(player, warp, "warp");
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Warped to %s.", name);
            }
        }
        return 1;
    }
}
