/*
 * Defines the /permgui command on the shared command-builder base class, requiring OP level and
 * refusing console use. The bare literal with no arguments is the only execution path, and it
 * hands control to the player handler, which opens the permission list for the caller.
 */
package net.bravotec.shuruisutilities.permissions.gui;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * {@code /permgui} — opens the permissions GUI. Console has no player,
 * so it cannot be run from console.
 */
public class CommandPermGui extends ShuruisUtilitiesCommandBuilder {

    public CommandPermGui(boolean enabled) {
        super(enabled);
    }

    @NotNull
    @Override
    public String getPrimaryAlias() {
        return "permgui";
    }

    @Override
    public boolean canConsoleUseCommand() {return false;}

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        return DefaultPermissionLevel.OP;
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // The command takes no arguments, so a fixed string "open" is passed along, and
        // processCommandPlayer never reads it.
        return baseBuilder.executes(ctx -> this.execute(ctx, "open"));
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String string) throws CommandSyntaxException {
        PermGuiServer.openList(getServerPlayer(ctx.getSource()));
        // Brigadier takes the returned int as the command's result, and 1 marks one successful
        // run.
        return 1;
    }
}
