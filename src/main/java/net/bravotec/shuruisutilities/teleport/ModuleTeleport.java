/*
 * Teleport module: on each command registration event it builds CommandRtp, CommandWarp and
 * CommandPersonalWarp, all enabled, and hands them to SUCommandManager with the event's
 * dispatcher.
 */
package net.bravotec.shuruisutilities.teleport;

import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;
import net.bravotec.shuruisutilities.teleport.commands.CommandPersonalWarp;
import net.bravotec.shuruisutilities.teleport.commands.CommandRtp;
import net.bravotec.shuruisutilities.teleport.commands.CommandWarp;

/** Teleports: the teleport commands of this tree. */
@SUModule(name = "Teleport", parentMod = ShuruisUtilities.class, canDisable = true, defaultModule = true, version = 1)
public class ModuleTeleport {

    /**
     * Runs whenever RegisterCommandsEvent fires, so the three commands are registered again on
     * each dispatcher the event provides.
     */
    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        SUCommandManager.registerCommand(new CommandRtp(true), event.getDispatcher());
        SUCommandManager.registerCommand(new CommandWarp(true), event.getDispatcher());
        SUCommandManager.registerCommand(new CommandPersonalWarp(true), event.getDispatcher());
    }
}
