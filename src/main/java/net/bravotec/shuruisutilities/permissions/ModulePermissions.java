package net.bravotec.shuruisutilities.permissions;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.core.config.PoposLimits;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;
import net.bravotec.shuruisutilities.hub.HubServer;
import net.bravotec.shuruisutilities.hub.PacketEditorAction;
import net.bravotec.shuruisutilities.hub.PacketEditorData;
import net.bravotec.shuruisutilities.permissions.core.ZonedPermissionHelper;
import net.bravotec.shuruisutilities.permissions.gui.CommandPermGui;
import net.bravotec.shuruisutilities.permissions.gui.PacketPermAction;
import net.bravotec.shuruisutilities.permissions.gui.PacketPermGui;
import net.bravotec.shuruisutilities.permissions.gui.PermGuiManager;
import net.bravotec.shuruisutilities.protection.ProtectionEventHandler;
import net.bravotec.shuruisutilities.protection.ProtectionGui;
import net.bravotec.shuruisutilities.util.events.SUModuleEvent;

/**
 * The permission screens. The permission system itself is built by the suite's start, since every
 * module registers nodes; this module adds the editor command, its packets and its chat prompts,
 * and the world protection with its screen.
 */
@SUModule(name = "Permissions", parentMod = ShuruisUtilities.class, canDisable = true, defaultModule = true, version = 1)
public class ModulePermissions {

    /** The protection screen's id on the suite's editor packets. */
    private static final String PROTECTION_SCREEN = "protection";

    public ModulePermissions() {
        // The editor's chat prompts (group name, prefix, ...) are read on the bus.
        new PermGuiManager();
        NetworkUtils.toClient(PacketPermGui.class, PacketPermGui::encode, PacketPermGui::decode);
        NetworkUtils.toServer(PacketPermAction.class, PacketPermAction::encode, PacketPermAction::decode, PacketPermAction::handle);
        // Switched off (Admin.Protection), the world protection is not built and enforces nothing.
        ProtectionEventHandler.enforced = PoposLimits.moduleActive("Protection");
        if (ProtectionEventHandler.enforced) {
            new ProtectionEventHandler();
            PacketEditorAction.register(PROTECTION_SCREEN, ModulePermissions::protectionAction);
        }
    }

    @SubscribeEvent
    public void serverStarting(SUModuleEvent.SUModuleServerStartingEvent event) {
        // The permission system is built anew for each server, so its nodes are registered here.
        if (APIRegistry.perms != null && ProtectionEventHandler.enforced) {
            ProtectionEventHandler.registerPermissions();
        }
    }

    /**
     * The protection screen: "cycle" &lt;group&gt; &lt;node&gt; steps one flag and "flags" &lt;group&gt;
     * shows a group's flags; any other action, or a group that does not exist, shows the group list.
     * Only those who may use the permissions GUI may use it.
     */
    private static void protectionAction(ServerPlayer player, String action, List<String> args) {
        if (!player.m_20310_(2) && !HubServer.has(player, ZonedPermissionHelper.PERM_GUI)) {
            return;
        }
        String group = args.isEmpty() ? "" : args.get(0);
        if (!APIRegistry.perms.groupExists(group) || !(action.equals("flags") || action.equals("cycle"))) {
            NetworkUtils.sendTo(new PacketEditorData(PROTECTION_SCREEN, List.of(), ProtectionGui.groupRows()), player);
            return;
        }
        if (action.equals("cycle") && args.size() > 1) {
            ProtectionGui.cycle(group, args.get(1));
        }
        NetworkUtils.sendTo(new PacketEditorData(PROTECTION_SCREEN, List.of(group), ProtectionGui.flagRows(group)), player);
    }

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        SUCommandManager.registerCommand(new CommandPermGui(true), event.getDispatcher());
    }
}
