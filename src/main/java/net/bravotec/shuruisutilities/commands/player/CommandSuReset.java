/*
 * Registers an operator-only command, rgreset with the alias sureset, that takes one player and
 * wipes that player's progress in four systems in one step. Player and console callers both go
 * through doReset. It resolves the target and sets the economy balance back to the starting
 * balance. It then calls the Z-Soul, title and prestige reset hooks in that order and sends the
 * sender a confirmation.
 */
package net.bravotec.shuruisutilities.commands.player;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.character.ZSoulBridge;
import net.bravotec.shuruisutilities.compat.tournaments.TitleBridge;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.economy.EconomyManager;
import net.bravotec.shuruisutilities.prestige.PrestigeManager;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

public class CommandSuReset extends ShuruisUtilitiesCommandBuilder {
    
    public CommandSuReset(boolean enabled) {
        super(enabled);
    }
    
    @Override
    @NotNull
    public String getPrimaryAlias() {
        return "rgreset";
    }
    
    @Override
    protected String[] getDefaultSecondaryAliases() {
        return new String[]{"sureset"};
    }
    
    @Override
    public boolean canConsoleUseCommand() {
        return true;
    }
    
    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        return DefaultPermissionLevel.OP;
    }
    
    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // The single required argument is named player, and doReset reads it back under that exact
        // name, so a rename must change both places; the "reset" string passed as params is
        // ignored by both process methods.
        return baseBuilder.then(Commands.m_82129_("player", EntityArgument.m_91466_())
            .executes(ctx -> this.execute(ctx, "reset")));
    }
    
    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        return this.doReset(ctx);
    }
    
    @Override
    public int processCommandConsole(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        return this.doReset(ctx);
    }
    
    private int doReset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        // The balance is overwritten, not adjusted, so any amount above or below startingBalance
        // is discarded.
        EconomyManager.setBalance(target.m_20148_(), EconomyManager.startingBalance());
        ZSoulBridge.reset(target);
        TitleBridge.reset(target);
        PrestigeManager.resetPrestige(target);
        ChatOutputHandler.chatConfirmation(ctx.getSource(), "Reset prestige, economy, Z-Souls, and tournament titles for " + target.m_5446_().getString() + ".");
        // Returns 1 once it reaches this point, because none of the four reset calls above has its
        // result checked.
        return 1;
    }
}
