/*
 * Handles /airdrop spawn, clear and info for players. Each literal subcommand routes its name into
 * processCommandPlayer, which first requires the admin permission and then acts on the
 * AirdropManager held by ModuleAirdrop. Spawn and clear call ShardAirdrop only after their change
 * succeeds, while info just prints the manager's status line.
 */
package net.bravotec.shuruisutilities.airdrop.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.airdrop.AirdropManager;
import net.bravotec.shuruisutilities.airdrop.ModuleAirdrop;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.npcregion.ModuleNpcRegion;
import net.bravotec.shuruisutilities.npcregion.NpcRegion;
import net.bravotec.shuruisutilities.shard.ShardAirdrop;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/**
 * /airdrop - admin control over the active drop: forced spawn, clear active, status.
 * Permission-gated in the handler.
 */
public class CommandAirdrop extends ShuruisUtilitiesCommandBuilder {

    public CommandAirdrop(boolean enabled) {
        super(enabled);
    }

    @NotNull
    @Override
    public String getPrimaryAlias() {
        return "airdrop";
    }

    @Override
    public boolean canConsoleUseCommand() {
        // Players only, because processCommandPlayer needs the calling ServerPlayer from
        // getServerPlayer for both the permission check and the spawn.
        return false;
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        return DefaultPermissionLevel.OP;
    }

    /**
     * Looked up on each call rather than cached, so the command always uses whatever manager the
     * module currently holds.
     */
    private static AirdropManager mgr() {
        return ModuleAirdrop.getManager();
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // Each literal passes a fixed string that processCommandPlayer switches on; any other
        // string would reach the switch and do nothing.
        return baseBuilder
                .then(Commands.m_82127_("spawn").executes(c -> execute(c, "spawn")))
                .then(Commands.m_82127_("clear").executes(c -> execute(c, "clear")))
                .then(Commands.m_82127_("info").executes(c -> execute(c, "info")));
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params)
            throws CommandSyntaxException {
        ServerPlayer player = getServerPlayer(ctx.getSource());
        // This check sits on top of the OP level from getPermissionLevel, so an operator without
        // su.airdrop.admin is still refused. Every path, refused or not, returns 1.
        if (!APIRegistry.perms.checkPermission(player, ModuleAirdrop.PERM_ADMIN)) {
            ChatOutputHandler.chatError(ctx.getSource(),
                    "You don't have permission to manage airdrops (" + ModuleAirdrop.PERM_ADMIN + ").");
            return 1;
        }
        switch (params) {
            case "spawn" -> {
                if (mgr().hasActiveDrop()) {
                    ChatOutputHandler.chatError(ctx.getSource(),
                            "An airdrop is already active - loot or /airdrop clear it first.");
                    return 1;
                }
                // Scanning the regions first gives a specific error when no region allows
                // airdrops, before the manager tries to pick a spot.
                boolean anyEnabled = false;
                for (NpcRegion r : ModuleNpcRegion.getManager().all()) {
                    if (r.airdropEnabled) { anyEnabled = true; break; }
                }
                if (!anyEnabled) {
                    ChatOutputHandler.chatError(ctx.getSource(),
                            "No region has airdrops enabled. Enable one in a region's Airdrop screen first.");
                    return 1;
                }
                // The result carries ok() and reason(), so a failed placement is reported to the
                // caller rather than treated as success; publishSpawn runs only on the ok branch.
                AirdropManager.SpawnResult res = mgr().spawnAirdropResult(player.f_8924_);
                if (res.ok()) {
                    ChatOutputHandler.chatConfirmation(ctx.getSource(), "Airdrop spawned.");
                    ShardAirdrop.publishSpawn();
                } else {
                    // Report which check rejected the spawn instead of failing silently.
                    ChatOutputHandler.chatError(ctx.getSource(),
                            "Couldn't find a usable drop spot - " + res.reason());
                }
            }
            case "clear" -> {
                if (!mgr().hasActiveDrop()) {
                    ChatOutputHandler.chatError(ctx.getSource(), "No airdrop is active.");
                    return 1;
                }
                // Clearing is refused above when nothing is active, so publishClear is only sent
                // after an actual removal.
                mgr().removeActiveChest(player.f_8924_);
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Active airdrop removed.");
                ShardAirdrop.publishClear();
            }
            case "info" -> ChatOutputHandler.chatConfirmation(ctx.getSource(), mgr().statusLine());
        }
        return 1;
    }
}
