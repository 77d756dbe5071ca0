/*
 * Registers the general admin and player commands each time commands are registered, and starts
 * the freeze handler when the module is constructed. Every command except RgPruneCommand is built
 * with its enabled flag set to true and passed to SUCommandManager along with the same dispatcher.
 * RgPruneCommand registers itself directly on the dispatcher instead. CommandPrestige is added
 * only while the "Prestige" feature is enabled, and that check runs again on each registration.
 */
package net.bravotec.shuruisutilities.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.bravotec.shuruisutilities.commands.item.CommandKit;
import net.bravotec.shuruisutilities.commands.item.CommandRune;
import net.bravotec.shuruisutilities.commands.item.CommandVirtualchest;
import net.bravotec.shuruisutilities.commands.player.CommandCommandLookup;
import net.bravotec.shuruisutilities.commands.player.CommandDmzInfo;
import net.bravotec.shuruisutilities.commands.player.CommandFreeze;
import net.bravotec.shuruisutilities.commands.player.CommandHistory;
import net.bravotec.shuruisutilities.commands.player.CommandMail;
import net.bravotec.shuruisutilities.commands.player.CommandMeleeClash;
import net.bravotec.shuruisutilities.commands.player.CommandPlaytime;
import net.bravotec.shuruisutilities.commands.player.CommandSagaDifficulty;
import net.bravotec.shuruisutilities.commands.player.CommandSuReset;
import net.bravotec.shuruisutilities.commands.player.CommandUnban;
import net.bravotec.shuruisutilities.commands.player.CommandVanish;
import net.bravotec.shuruisutilities.commands.player.CommandWarn;
import net.bravotec.shuruisutilities.commands.player.FreezeManager;
import net.bravotec.shuruisutilities.commands.server.CommandBroadcast;
import net.bravotec.shuruisutilities.commands.server.CommandRaceUnlock;
import net.bravotec.shuruisutilities.commands.server.CommandShadowDragonForm;
import net.bravotec.shuruisutilities.commands.server.CommandStore;
import net.bravotec.shuruisutilities.commands.server.CommandWishTracking;
import net.bravotec.shuruisutilities.commands.world.CommandClearItems;
import net.bravotec.shuruisutilities.commands.world.CommandNpcProbe;
import net.bravotec.shuruisutilities.commands.world.CommandUpdateBlocks;
import net.bravotec.shuruisutilities.commands.world.purge.CommandPurgeChunks;
import net.bravotec.shuruisutilities.commands.world.purge.RgPruneCommand;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.core.config.Features;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;
import net.bravotec.shuruisutilities.prestige.CommandPrestige;
import net.bravotec.shuruisutilities.ragnarok.CommandSuEntity;

/** The general admin and player command set, with the freeze handler. */
@SUModule(name = "Commands", parentMod = ShuruisUtilities.class, canDisable = true, defaultModule = true, version = 1)
public class ModuleCommands {

    /**
     * One FreezeManager is made for each module instance; no reference is kept here, because its
     * constructor registers it on the event bus.
     */
    public ModuleCommands() {
        // FreezeManager registers itself on the event bus, which holds a frozen player in place.
        new FreezeManager();
    }

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        // The same dispatcher goes to every registration below, so all these commands end up in
        // one command tree.
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        // Each registration event builds fresh command instances; no instance is carried over from
        // an earlier registration.
        SUCommandManager.registerCommand(new CommandStore(true), d);
        SUCommandManager.registerCommand(new CommandNpcProbe(true), d);
        SUCommandManager.registerCommand(new CommandBroadcast(true), d);
        SUCommandManager.registerCommand(new CommandWishTracking(true), d);
        SUCommandManager.registerCommand(new CommandShadowDragonForm(true), d);
        SUCommandManager.registerCommand(new CommandClearItems(true), d);
        SUCommandManager.registerCommand(new CommandRune(true), d);
        SUCommandManager.registerCommand(new CommandSagaDifficulty(true), d);
        SUCommandManager.registerCommand(new CommandHistory(true), d);
        SUCommandManager.registerCommand(new CommandWarn(true), d);
        SUCommandManager.registerCommand(new CommandUnban(true), d);
        SUCommandManager.registerCommand(new CommandFreeze(true), d);
        SUCommandManager.registerCommand(new CommandPlaytime(true), d);
        SUCommandManager.registerCommand(new CommandCommandLookup(true), d);
        SUCommandManager.registerCommand(new CommandDmzInfo(true), d);
        SUCommandManager.registerCommand(new CommandSuEntity(true), d);
        SUCommandManager.registerCommand(new CommandUpdateBlocks(true), d);
        SUCommandManager.registerCommand(new CommandVanish(true), d);
        SUCommandManager.registerCommand(new CommandMeleeClash(true), d);
        SUCommandManager.registerCommand(new CommandKit(true), d);
        SUCommandManager.registerCommand(new CommandVirtualchest(true), d);
        SUCommandManager.registerCommand(new CommandRaceUnlock(true), d);
        SUCommandManager.registerCommand(new CommandSuReset(true), d);
        SUCommandManager.registerCommand(new CommandPurgeChunks(true), d);
        // This one goes through its own static register method rather than the manager, so the
        // manager's handling of enabled flags and permission levels does not touch it.
        RgPruneCommand.register(d);
        // Features.enabled is read at the moment commands are registered, so a change to the
        // Prestige setting shows only after the next registration.
        if (Features.enabled("Prestige")) SUCommandManager.registerCommand(new CommandPrestige(true), d);
        // CommandMail is always registered, whatever the Prestige setting.
        SUCommandManager.registerCommand(new CommandMail(true), d);
    }
}
