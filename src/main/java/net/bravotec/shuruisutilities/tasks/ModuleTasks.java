package net.bravotec.shuruisutilities.tasks;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;
import net.bravotec.shuruisutilities.util.events.SUModuleEvent;

@SUModule(
        name = "Tasks",
        parentMod = ShuruisUtilities.class,
        canDisable = true,
        defaultModule = true,
        version = 1
)
public class ModuleTasks {
    // Permission path for the tasks module root. All task nodes share the su.tasks prefix.
    public static final String PERM = "su.tasks";
    // Open the task board.
    public static final String PERM_USE = "su.tasks.use";
    // Edit the task pool (create / change / delete tasks) and set reroll prices.
    public static final String PERM_ADMIN = "su.tasks.admin";

    /**
     * Whether the task waypoints have been registered this session.
     * See {@link #serverStarting}.
     */
    private static boolean waypointsRegistered = false;

    @SubscribeEvent
    public void serverStarting(SUModuleEvent.SUModuleServerStartingEvent event) {
        // Register the task permission nodes so they appear under the su.* tree.
        APIRegistry.perms.registerPermissionDescription(PERM, "Task board permissions");
        APIRegistry.perms.registerPermission(PERM_USE, DefaultPermissionLevel.ALL, "Open the task board");
        APIRegistry.perms.registerPermission(PERM_ADMIN, DefaultPermissionLevel.OP,
                "Edit the task pool and reroll prices");

        // Runs after the permission registration. It clears and rereads tasks.json, so each server
        // start replaces the in-memory pool with the file's contents.
        TaskPool.load();

        // Waypoint integration is registered only once.
        if (!waypointsRegistered) {
            // The flag is static, so it holds across server starts in the same process. It is set
            // before the call, so a throwing register() is not retried.
            waypointsRegistered = true;
            TaskWaypoints.register();
        }
    }

    @SubscribeEvent
    public void serverStopping(SUModuleEvent.SUModuleServerStoppingEvent event) {
        // Writes the effective reroll prices, so periods still on their defaults are stored as
        // explicit values.
        TaskPool.save();
    }
}
