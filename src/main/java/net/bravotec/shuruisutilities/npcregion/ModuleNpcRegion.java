/*
 * Wires the NPC region feature into the mod. It declares four permission nodes and keeps one
 * static region manager, which the rewards handler and callers of getManager share. It reacts to
 * two events. On command registration it adds /npcregion. On module server start it registers the
 * permissions, loads the manager and hooks the editor save. The command and the save are both
 * gated on the same entitlement and activity checks.
 */
package net.bravotec.shuruisutilities.npcregion;

import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.core.config.PoposLimits;
import net.bravotec.shuruisutilities.core.config.PublicContent;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;
import net.bravotec.shuruisutilities.hub.PacketEditorAction;
import net.bravotec.shuruisutilities.npcregion.commands.CommandNpcRegion;
import net.bravotec.shuruisutilities.npcregion.network.PacketOpenNpcRegionEditor;
import net.bravotec.shuruisutilities.util.events.SUModuleEvent;

@SUModule(
		name = "NpcRegions",
		parentMod = ShuruisUtilities.class,
		canDisable = true,
		defaultModule = true,
		version = 1
)
public class ModuleNpcRegion {

	/**
	 * Base permission for NPC regions.
	 */
	public static final String PERM = "su.npcregion";

	/**
	 * Permission for managing NPC regions (commands + editor saves).
	 */
	public static final String PERM_ADMIN = "su.npcregion.admin";

	/**
	 * Permission for creating new NPC regions (map drag / define / create).
	 */
	public static final String PERM_CREATE = "su.npcregion.create";

	/**
	 * Permission for opening the NPC Regions editor GUI.
	 */
	public static final String PERM_GUI = "su.gui.npcregions";

	/**
	 * Static, so every module instance and every getManager caller reach the same manager that the
	 * rewards handler below is built with.
	 */
	private static final NpcRegionManager manager = new NpcRegionManager();
	private final NpcRegionRewards handler = new NpcRegionRewards(manager);
	private final NpcRegionBehavior behaviorHandler = new NpcRegionBehavior();
	private final KillTpModifier killTpModifier = new KillTpModifier();

	public static NpcRegionManager getManager() {
		return manager;
	}

	@SubscribeEvent
	public void registerCommands(RegisterCommandsEvent event) {
		// If either check fails, the command stays unregistered for the session, while the
		// permissions are still registered in serverStarting.
		if (!PublicContent.moduleEntitled("NpcRegions")) return;
		if (!PoposLimits.moduleActive("NpcRegions")) return;
		SUCommandManager.registerCommand(new CommandNpcRegion(true), event.getDispatcher());
	}

	@SubscribeEvent
	public void serverStarting(SUModuleEvent.SUModuleServerStartingEvent event) {
		APIRegistry.perms.registerPermissionDescription(PERM, "NPC spawn regions");
		APIRegistry.perms.registerPermission(PERM_ADMIN, DefaultPermissionLevel.OP, "Manage NPC regions (/npcregion, editor saves, map outlines)");
		APIRegistry.perms.registerPermission(PERM_CREATE, DefaultPermissionLevel.OP, "Create new NPC regions (map drag / define / create)");
		APIRegistry.perms.registerPermission(PERM_GUI, DefaultPermissionLevel.OP, "Open the NPC Regions editor GUI");
		// Loading runs before the gate and apart from it, so region data is read even when the
		// editor save stays unregistered.
		manager.load();
		// The editor's save, like /npcregion, only when both checks pass.
		if (PublicContent.moduleEntitled("NpcRegions") && PoposLimits.moduleActive("NpcRegions")) {
			// Editor actions for this screen id are routed to the save method.
			PacketEditorAction.register(PacketOpenNpcRegionEditor.SCREEN, PacketOpenNpcRegionEditor::save);
		}
	}
}
