/*
 * Runs an operator-only chat command that bans or unbans the item a player is holding, or lists
 * the banned items, and it refuses console use. setExecution sends the bare command and the "list"
 * and "unban" literals through execute with a fixed params string, which processCommandPlayer
 * branches on. The ban list lives in ModuleBanItem, and the boolean that ban and unban return
 * picks between a confirmation and an error message.
 */
package net.bravotec.shuruisutilities.banitem.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.banitem.ModuleBanItem;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

public class CommandBanItem extends ShuruisUtilitiesCommandBuilder {

    public CommandBanItem(boolean enabled) {
        super(enabled);
    }

    @Override
    @NotNull
    public String getPrimaryAlias() {
        return "banitem";
    }

    @Override
    public boolean canConsoleUseCommand() {
        return false;
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        return DefaultPermissionLevel.OP;
    }

    /*
        [banitem] - Bans the item in your main hand.
        [banitem unban] - Unbans the item in your main hand.
        [banitem list] - Lists all banned items.
     */

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // Any params value other than "list" or "unban" falls into the ban branch, which is how
        // the bare command bans.
        return this.baseBuilder
                .then(Commands.m_82127_("list").executes(ctx -> execute(ctx, "list")))
                .then(Commands.m_82127_("unban").executes(ctx -> execute(ctx, "unban")))
                .executes(ctx -> execute(ctx, "ban"));
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        // The player is resolved before the list branch even though listing never uses it.
        ServerPlayer player = getServerPlayer(ctx.getSource());

        // Listing needs no held item, so it returns before the held-item guard.
        if (params.equals("list")) {
            if (ModuleBanItem.getBannedItems().isEmpty()) {
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "No items are banned.");
            } else {
                // Entries are joined with ", ", so two entries a and b print "Banned items: a, b".
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Banned items: " + String.join(", ", ModuleBanItem.getBannedItems()));
            }
            return 1;
        }

        ItemStack held = player.m_21205_();
        if (held.m_41619_()) {
            // params is spliced into the text, so the error reads "...want to ban..." or "...want
            // to unban...".
            ChatOutputHandler.chatError(ctx.getSource(), "Hold the item you want to " + params + " in your main hand.");
            return 1;
        }

        // The display name is read once and shared by both branches' messages.
        String name = held.m_41720_().m_41466_().getString();

        if (params.equals("unban")) {
            // A false result means the item was not on the list.
            if (ModuleBanItem.unban(held.m_41720_())) {
                ChatOutputHandler.chatConfirmation(ctx.getSource(), name + " is no longer banned.");
            } else {
                ChatOutputHandler.chatError(ctx.getSource(), name + " was not banned.");
            }
        } else {
            if (ModuleBanItem.ban(held.m_41720_())) {
                ChatOutputHandler.chatConfirmation(ctx.getSource(), name + " is now banned.");
            } else {
                ChatOutputHandler.chatError(ctx.getSource(), name + " is already banned.");
            }
        }
        // Every path returns 1, so a failed ban or unban shows only as a chat error.
        return 1;
    }
}
