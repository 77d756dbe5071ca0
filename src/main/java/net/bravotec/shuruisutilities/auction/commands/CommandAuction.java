/*
 * Registers a player-only command, "auctionhouse" with alias "ah", and passes its three forms to
 * AuctionServer. setExecution tags each form with a params string: "open" for the bare command,
 * "sell" for a start value, and "sellbuy" for a start plus buy-now value. processCommandPlayer
 * receives that string, checks that there is a player and that AuctionServer.canUse allows them,
 * and then opens the house or sends a "create" request.
 */
package net.bravotec.shuruisutilities.auction.commands;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import javax.annotation.Nonnull;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.auction.AuctionServer;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

public class CommandAuction extends ShuruisUtilitiesCommandBuilder {

    public CommandAuction(boolean enabled) {
        super(enabled);
    }

    @Override
    public @NotNull String getPrimaryAlias() {
        return "auctionhouse";
    }

    @Override
    protected @Nonnull String[] getDefaultSecondaryAliases() {
        return new String[]{"ah"};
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
        // The tree is sell, then start (at least 1), then buynow (at least 0). Only the start and
        // buynow nodes and the bare command have executes, so "sell" with no start value is not a
        // runnable form.
        return baseBuilder
                .then(Commands.m_82127_("sell")
                        .then(Commands.m_82129_("start", LongArgumentType.longArg(1))
                                .executes(ctx -> execute(ctx, "sell"))
                                .then(Commands.m_82129_("buynow", LongArgumentType.longArg(0))
                                        .executes(ctx -> execute(ctx, "sellbuy")))))
                .executes(ctx -> execute(ctx, "open"));
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        ServerPlayer player = getServerPlayer(ctx.getSource());
        // Every path returns 1, so a missing player or a refusal shows up only in chat, never in
        // the return value.
        if (player == null) return 1;
        if (!AuctionServer.canUse(player)) {
            ChatOutputHandler.chatError(ctx.getSource(), "The auction house is not available.");
            return 1;
        }
        switch (params) {
            case "sell" -> {
                long start = LongArgumentType.getLong(ctx, "start");
                // The plain form sends "0" in the buy-now position, so both sell forms send the
                // same three-element list: start, buy-now, then "ending_soon".
                AuctionServer.handle(player, "create",
                        List.of(Long.toString(start), "0", "ending_soon"));
            }
            case "sellbuy" -> {
                long start = LongArgumentType.getLong(ctx, "start");
                long buyNow = LongArgumentType.getLong(ctx, "buynow");
                AuctionServer.handle(player, "create",
                        List.of(Long.toString(start), Long.toString(buyNow), "ending_soon"));
            }
            // Covers "open" and any other params string.
            default -> AuctionServer.open(player);
        }
        return 1;
    }
}
