/*
 * Wires up region protection. When the Regions module is entitled, it registers the /serverclaim
 * command and the handler for the region editor screen. At server start it registers the region
 * permissions and loads the shared region store. Editor requests from a client arrive in
 * regionAction, which checks the admin permission, applies one change through RegionGui and
 * replies with a fresh list or edit view. After the server has started, the claim DMZ hook is
 * injected.
 */
package net.bravotec.shuruisutilities.regions;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.core.config.PublicContent;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;
import net.bravotec.shuruisutilities.hub.HubServer;
import net.bravotec.shuruisutilities.hub.PacketEditorAction;
import net.bravotec.shuruisutilities.hub.PacketEditorData;
import net.bravotec.shuruisutilities.regions.commands.CommandServerClaim;
import net.bravotec.shuruisutilities.util.events.SUModuleEvent;

@SUModule(name = "Regions", parentMod = ShuruisUtilities.class, canDisable = true, defaultModule = true, version = 1)
public class ModuleRegions {
    public static final String PERM = "su.regions";
    public static final String PERM_ADMIN = "su.regions.admin";
    public static final String PERM_BYPASS = "su.regions.bypass";

    /**
     * One static manager serves the whole module. RegionGui reaches it through getManager, so the
     * regions loaded here are the ones the editor reads and saves.
     */
    private static final RegionManager manager = new RegionManager();
    private final RegionEventHandler handler = new RegionEventHandler();
    private final RegionResidencyHandler residencyHandler = new RegionResidencyHandler();

    public static RegionManager getManager() {
        return manager;
    }

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        if (!PublicContent.moduleEntitled("Regions")) {
            return;
        }
        SUCommandManager.registerCommand(new CommandServerClaim(true), event.getDispatcher());
        // The screen handler is registered alongside the command, so it exists only when the
        // module is entitled.
        PacketEditorAction.register(REGION_SCREEN, ModuleRegions::regionAction);
    }

    /** The region screen's id on the suite's editor packets. */
    public static final String REGION_SCREEN = "region";

    /**
     * The region screen, for those who may manage regions: "edit" &lt;region&gt; shows a region's flags,
     * owners and members; "cycle" &lt;region&gt; &lt;flag&gt;, "priority" &lt;region&gt; &lt;n&gt;,
     * "addowner"/"addmember" &lt;region&gt; &lt;name&gt; and "removeowner"/"removemember" &lt;region&gt;
     * &lt;uuid&gt; change it and show it again; anything else, or an unknown region, shows the list.
     */
    public static void regionAction(ServerPlayer player, String action, List<String> args) {
        // Senders without the admin permission get no reply at all.
        if (!HubServer.has(player, PERM_ADMIN)) return;
        // Missing arguments become empty strings: args ["spawn"] gives region "spawn" and arg "".
        String region = args.isEmpty() ? "" : args.get(0);
        String arg = args.size() > 1 ? args.get(1) : "";
        // If the manager has no region by that name, the browse list is sent with an empty header
        // instead, whatever the action.
        if (manager.get(region) == null) {
            NetworkUtils.sendTo(new PacketEditorData(REGION_SCREEN, List.of(), RegionGui.regionRows()), player);
            return;
        }
        switch (action) {
            case "cycle" -> RegionGui.cycle(region, arg);
            case "priority" -> {
                try {
                    // A value such as "12" sets priority 12. A non-number is swallowed and nothing
                    // is saved.
                    RegionGui.setPriority(region, Integer.parseInt(arg));
                } catch (NumberFormatException notANumber) {
                    // The screen shows the priority it still has.
                }
            }
            // Owners and members share one helper, and the action name picks the list. RegionGui
            // turns the typed player name into a UUID.
            case "addowner", "addmember" -> RegionGui.addMember(player.m_20194_(), region, arg, action.equals("addowner"));
            // Removal takes the UUID string that the edit rows carry, not a player name.
            case "removeowner", "removemember" -> RegionGui.removeMember(region, arg, action.equals("removeowner"));
        }
        // Every action on a known region, including unrecognised ones, ends by sending the updated
        // edit view. By then the RegionGui change has already been saved.
        NetworkUtils.sendTo(new PacketEditorData(REGION_SCREEN, RegionGui.editMeta(region),
                RegionGui.editRows(player.m_20194_(), region)), player);
    }

    @SubscribeEvent
    public void serverStarting(SUModuleEvent.SUModuleServerStartingEvent event) {
        APIRegistry.perms.registerPermissionDescription(PERM, "Region protection");
        APIRegistry.perms.registerPermission(PERM_ADMIN, DefaultPermissionLevel.OP, "Manage regions (/serverclaim)");
        APIRegistry.perms.registerPermission(PERM_BYPASS, DefaultPermissionLevel.OP, "Bypass region restrictions");
        // Regions are loaded into the static manager during server start, after the permissions
        // are registered.
        manager.load();
    }

    /** Inject the claim-DMZ protections once the server has started. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onServerStarted(ServerStartedEvent event) { RegionDmzHook.inject(); }
}
