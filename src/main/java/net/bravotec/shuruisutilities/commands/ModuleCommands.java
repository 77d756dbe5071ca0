package net.bravotec.shuruisutilities.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.bravotec.shuruisutilities.commands.server.CommandStore;
import net.bravotec.shuruisutilities.commands.world.CommandNpcProbe;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;

/** The general admin and player command set. */
@SUModule(name = "Commands", parentMod = ShuruisUtilities.class, canDisable = true, defaultModule = true, version = 1)
public class ModuleCommands {

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        SUCommandManager.registerCommand(new CommandStore(true), d);
        SUCommandManager.registerCommand(new CommandNpcProbe(true), d);
    }
}
