package net.bravotec.shuruisutilities.chat;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.bravotec.shuruisutilities.chat.command.CommandAdminChat;
import net.bravotec.shuruisutilities.chat.command.CommandSocialSpy;
import net.bravotec.shuruisutilities.chat.command.CommandStaffChat;
import net.bravotec.shuruisutilities.chat.command.CommandTempMute;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;

/** Chat: the admin and staff channels, social spy and temporary mutes. */
@SUModule(name = "Chat", parentMod = ShuruisUtilities.class, canDisable = true, defaultModule = true, version = 1)
public class ModuleChat {

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        SUCommandManager.registerCommand(new CommandAdminChat(true), d);
        SUCommandManager.registerCommand(new CommandStaffChat(true), d);
        SUCommandManager.registerCommand(new CommandSocialSpy(true), d);
        SUCommandManager.registerCommand(new CommandTempMute(true), d);
    }
}
