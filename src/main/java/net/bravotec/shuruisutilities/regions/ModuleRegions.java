package net.bravotec.shuruisutilities.regions;

import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.core.config.PublicContent;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;
import net.bravotec.shuruisutilities.regions.commands.CommandServerClaim;
import net.bravotec.shuruisutilities.util.events.SUModuleEvent;

@SUModule(name = "Regions", parentMod = ShuruisUtilities.class, canDisable = true, defaultModule = true, version = 1)
public class ModuleRegions {
    public static final String PERM = "su.regions";
    public static final String PERM_ADMIN = "su.regions.admin";
    public static final String PERM_BYPASS = "su.regions.bypass";

    /**
     * This is static, so every ModuleRegions instance and RegionGui (through getManager) share one
     * RegionManager.
     */
    private static final RegionManager manager = new RegionManager();
    private final RegionEventHandler handler = new RegionEventHandler();
    private final RegionResidencyHandler residencyHandler = new RegionResidencyHandler();

    public static RegionManager getManager() {
        return manager;
    }

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        // Without entitlement /serverclaim is not registered for the session.
        if (!PublicContent.moduleEntitled("Regions")) {
            return;
        }
        SUCommandManager.registerCommand(new CommandServerClaim(true), event.getDispatcher());
    }

    @SubscribeEvent
    public void serverStarting(SUModuleEvent.SUModuleServerStartingEvent event) {
        APIRegistry.perms.registerPermissionDescription(PERM, "Region protection");
        APIRegistry.perms.registerPermission(PERM_ADMIN, DefaultPermissionLevel.OP, "Manage regions (/serverclaim)");
        // Bypass defaults to OP level like admin, so ordinary players never get it unless it is
        // granted.
        APIRegistry.perms.registerPermission(PERM_BYPASS, DefaultPermissionLevel.OP, "Bypass region restrictions");
        // Regions load after their permissions are registered.
        manager.load();
    }

    /** Inject the claim-DMZ protections once the server has started. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onServerStarted(ServerStartedEvent event) { RegionDmzHook.inject(); }
}
