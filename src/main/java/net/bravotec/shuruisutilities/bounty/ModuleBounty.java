/*
 * Wires the bounty feature into the mod: the constructor creates the BountyManager and registers
 * the ally sampler, server start registers the two permissions and loads bounty and ally state,
 * and server stop saves the bounties. The bounty command is registered only when
 * PoposLimits.approvedUnlocked() is true as commands are registered.
 */
package net.bravotec.shuruisutilities.bounty;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.bounty.commands.CommandBounty;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.core.config.PoposLimits;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;
import net.bravotec.shuruisutilities.util.events.SUModuleEvent;

/**
 * Player bounty module: registers the bounty command and permissions, and
 * loads and saves the bounty state.
 */
@SUModule(name = "Bounty", parentMod = ShuruisUtilities.class, canDisable = true, defaultModule = true, version = 1)
public class ModuleBounty {

    public static final String PERM = "su.bounty";
    public static final String PERM_ADMIN = "su.bounty.admin";

    /**
     * Static so other code reaches it through getManager; each construction replaces it.
     */
    private static BountyManager manager;

    public ModuleBounty() {
        manager = new BountyManager();
        // The ally sampler is registered only when the bounty module runs.
        MinecraftForge.EVENT_BUS.register(new BountyAllies.Sampler());
    }

    public static BountyManager getManager() {
        return manager;
    }

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        // The bounty command is only registered once approval is unlocked.
        if (!PoposLimits.approvedUnlocked()) return;
        SUCommandManager.registerCommand(new CommandBounty(true), event.getDispatcher());
    }

    @SubscribeEvent
    public void serverStarting(SUModuleEvent.SUModuleServerStartingEvent event) {
        APIRegistry.perms.registerPermissionDescription(PERM, "Player bounties");
        APIRegistry.perms.registerPermission(PERM, DefaultPermissionLevel.ALL,
                "Set / accept / list player bounties");
        APIRegistry.perms.registerPermission(PERM_ADMIN, DefaultPermissionLevel.OP,
                "Clear bounties (refunds contributors)");
        // Bounties are read only here, so the manager holds none before server start.
        manager.load();
        BountyAllies.load();
    }

    @SubscribeEvent
    public void serverStopping(SUModuleEvent.SUModuleServerStoppingEvent event) {
        // Writes bounties.json in shared mode as well.
        manager.save();
    }
}
