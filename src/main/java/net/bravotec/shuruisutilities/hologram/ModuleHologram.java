package net.bravotec.shuruisutilities.hologram;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.core.config.PublicContent;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;
import net.bravotec.shuruisutilities.hologram.commands.CommandHologram;
import net.bravotec.shuruisutilities.util.events.SUModuleEvent;

/**
 * Hologram module — server-side lifecycle wiring for {@link HologramManager}: loads and spawns the
 * stored holograms, syncs them to joining players and drives the manager from the server tick.
 */
@SUModule(name = "Hologram", parentMod = ShuruisUtilities.class, canDisable = true, defaultModule = true, version = 1)
public class ModuleHologram
{
    /** Base node. {@link #PERM_ADMIN} administers holograms. */
    public static final String PERM = "su.hologram";
    public static final String PERM_ADMIN = "su.hologram.admin";

    /**
     * One static manager is shared by every module instance and reached through getManager().
     */
    private static final HologramManager manager = new HologramManager();

    /** The shared manager. */
    public static HologramManager getManager()
    {
        return manager;
    }

    public ModuleHologram()
    {
    }

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event)
    {
        // When the module is not entitled, /hologram is never registered.
        if (!PublicContent.moduleEntitled("Hologram"))
            return;
        SUCommandManager.registerCommand(new CommandHologram(true), event.getDispatcher());
    }

    @SubscribeEvent
    public void serverStarting(SUModuleEvent.SUModuleServerStartingEvent event)
    {
        APIRegistry.perms.registerPermissionDescription(PERM, "Hologram permissions");
        APIRegistry.perms.registerPermission(PERM_ADMIN, DefaultPermissionLevel.OP, "Manage holograms (/hologram)");
        // Loading here, before spawnAll runs in the started event, means spawning works from the
        // stored holograms rather than from an empty manager.
        manager.load();
        HologramGifs.reload();
    }

    @SubscribeEvent
    public void serverStarted(SUModuleEvent.SUModuleServerStartedEvent event)
    {
        manager.spawnAll();
    }

    /**
     * Holograms are client-rendered billboards, so push the GIF sets and then the billboards to a
     * player on join.
     */
    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event)
    {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        // GIF sets first, so they are known on the client before the billboards that use them arrive.
        HologramGifs.sendTo(player);
        manager.sendBillboards(player);
    }

    /** Drive the manager on the server tick — END, once per tick. */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event)
    {
        // ServerTickEvent fires in both START and END phases. Filtering to END keeps the manager
        // to one tick call per server tick.
        if (event.phase != TickEvent.Phase.END)
            return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no current server there is nothing to tick, so the call is skipped.
        if (server != null)
            manager.tick(server.m_129783_().m_46467_());
    }

    /**
     * Lets the manager handle a hologram-tagged entity joining a server level, and cancels the join
     * when the manager asks for it.
     */
    @SubscribeEvent
    public void onEntityJoin(EntityJoinLevelEvent event)
    {
        if (event.getLevel().m_5776_())
            return;
        Entity entity = event.getEntity();
        // Untagged entities never reach the manager. A true return cancels the event, so the
        // entity does not join the level.
        if (entity.m_19880_().contains("su_hologram") && manager.onTaggedEntityJoin(entity))
            event.setCanceled(true);
    }
}
