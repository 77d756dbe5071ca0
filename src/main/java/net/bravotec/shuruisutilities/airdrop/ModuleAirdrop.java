/*
 * Boots the airdrop feature. The constructor creates the single AirdropManager, kept in a static
 * field that other classes reach through getManager. The command hook adds /airdrop only when both
 * entitlement checks pass. The server-starting hook registers the two permissions and then has the
 * manager load its data.
 */
package net.bravotec.shuruisutilities.airdrop;

import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.bravotec.shuruisutilities.airdrop.commands.CommandAirdrop;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.core.config.PoposLimits;
import net.bravotec.shuruisutilities.core.config.PublicContent;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;
import net.bravotec.shuruisutilities.util.events.SUModuleEvent;

@SUModule(
        name = "Airdrop",
        parentMod = ShuruisUtilities.class,
        canDisable = true,
        defaultModule = true,
        version = 1
)
public class ModuleAirdrop {

    public static final String PERM = "su.airdrop";
    public static final String PERM_ADMIN = "su.airdrop.admin";

    /**
     * Static so commands can reach it without the module instance. It stays null until the
     * constructor has run, and a second construction would replace it.
     */
    private static AirdropManager manager;

    public ModuleAirdrop() {
        manager = new AirdropManager();
    }

    public static AirdropManager getManager() {
        return manager;
    }

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        // Both gates must pass; if either fails, /airdrop is never registered on this dispatcher.
        if (!PublicContent.moduleEntitled("Airdrop")) return;
        if (!PoposLimits.moduleActive("Airdrop")) return;
        SUCommandManager.registerCommand(new CommandAirdrop(true), event.getDispatcher());
    }

    @SubscribeEvent
    public void serverStarting(SUModuleEvent.SUModuleServerStartingEvent event) {
        APIRegistry.perms.registerPermissionDescription(PERM, "Randomized airdrops");
        APIRegistry.perms.registerPermission(PERM_ADMIN, DefaultPermissionLevel.OP,
                "Configure / force / clear airdrops (/airdrop)");
        manager.load();
    }
}
