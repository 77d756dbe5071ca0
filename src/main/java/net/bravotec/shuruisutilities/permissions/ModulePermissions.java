package net.bravotec.shuruisutilities.permissions;

import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;
import net.bravotec.shuruisutilities.permissions.gui.CommandPermGui;
import net.bravotec.shuruisutilities.permissions.gui.PacketPermAction;
import net.bravotec.shuruisutilities.permissions.gui.PacketPermGui;
import net.bravotec.shuruisutilities.permissions.gui.PermGuiManager;

/**
 * The permission screens. The permission system itself is built by the suite's start, since every
 * module registers nodes; this module adds the editor command, its packets and its chat prompts.
 */
@SUModule(name = "Permissions", parentMod = ShuruisUtilities.class, canDisable = true, defaultModule = true, version = 1)
public class ModulePermissions {

    public ModulePermissions() {
        // The editor's chat prompts (group name, prefix, ...) are read on the bus.
        new PermGuiManager();
        NetworkUtils.toClient(PacketPermGui.class, PacketPermGui::encode, PacketPermGui::decode);
        NetworkUtils.toServer(PacketPermAction.class, PacketPermAction::encode, PacketPermAction::decode, PacketPermAction::handle);
    }

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        SUCommandManager.registerCommand(new CommandPermGui(true), event.getDispatcher());
    }
}
