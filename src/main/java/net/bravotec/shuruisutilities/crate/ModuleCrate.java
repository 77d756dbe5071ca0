/*
 * Wires the crate feature into the server lifecycle: it adds /crate to the dispatcher when
 * entitled, creates and loads one CrateManager at server start, and saves it at stop. The manager
 * lives in a static field so commands and the editor reach it through getManager().
 */
package net.bravotec.shuruisutilities.crate;

import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.core.config.PublicContent;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;
import net.bravotec.shuruisutilities.crate.commands.CommandCrate;
import net.bravotec.shuruisutilities.hub.EditorServer;
import net.bravotec.shuruisutilities.hub.PacketEditorAction;
import net.bravotec.shuruisutilities.util.events.SUModuleEvent;

/**
 * Crates / key loot boxes: named crates with weighted rewards, bound to blocks
 * and opened with a key item.
 */
@SUModule(name = "Crate", parentMod = ShuruisUtilities.class, canDisable = true, defaultModule = true, version = 1)
public class ModuleCrate {
	public static final String PERM = "su.crate";
	public static final String PERM_ADMIN = "su.crate.admin";

	/**
	 * Null until serverStarting runs; CommandCrate checks for null before using it.
	 */
	private static CrateManager manager;

	public static CrateManager getManager() {
		return manager;
	}

	@SubscribeEvent
	public void registerCommands(RegisterCommandsEvent event) {
		// Without the entitlement /crate is never added to the dispatcher.
		if (!PublicContent.moduleEntitled("Crate")) return;

		SUCommandManager.registerCommand(new CommandCrate(true), event.getDispatcher());
	}

	@SubscribeEvent
	public void serverStarting(SUModuleEvent.SUModuleServerStartingEvent event) {
		APIRegistry.perms.registerPermissionDescription(PERM, "Crate permissions");
		APIRegistry.perms.registerPermission(PERM_ADMIN, DefaultPermissionLevel.OP, "Manage crates (/crate)");

		// Each server start replaces the manager with a freshly loaded one.
		manager = new CrateManager();
		manager.load();
		// The editor's edits, like /crate, only while the module is entitled.
		if (PublicContent.moduleEntitled("Crate")) PacketEditorAction.register(EditorServer.CRATE_SCREEN, EditorServer::crateAction);
	}

	@SubscribeEvent
	public void serverStopping(SUModuleEvent.SUModuleServerStoppingEvent event) {
		// Skips saving when the start event never created a manager.
		if (manager != null) manager.save();
	}
}
