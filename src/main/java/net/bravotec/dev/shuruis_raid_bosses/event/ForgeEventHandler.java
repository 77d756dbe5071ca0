package net.bravotec.dev.shuruis_raid_bosses.event;

import net.bravotec.dev.shuruis_raid_bosses.command.RiftCommand;
import net.bravotec.dev.shuruis_raid_bosses.raid.RaidManager;
import net.bravotec.dev.shuruis_raid_bosses.raid.RaidReturns;
import net.bravotec.dev.shuruis_raid_bosses.rift.RiftManager;
import net.bravotec.dev.shuruis_raid_bosses.rift.RiftWaypoints;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Drives the raid half: registers {@code /rg rift}, starts the raid and Rift managers with the
 * server, ticks them, and winds them down at stop. Switching {@code Raids} off unregisters this
 * class (ModuleTeardown), so none of it runs.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class ForgeEventHandler {

    private static boolean waypointsRegistered;

    private ForgeEventHandler() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        RiftCommand.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        RaidManager.init(event.getServer());
        RiftManager.init(event.getServer());
        if (!waypointsRegistered) {
            waypointsRegistered = true;
            RiftWaypoints.register();
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        RaidManager raids = RaidManager.get();
        if (raids != null) raids.tick();
        RiftManager rifts = RiftManager.get();
        if (rifts != null) rifts.tick();
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Rifts first: their runs abandon their fights through the raid manager.
        RiftManager.clear();
        RaidManager.clear();
    }

    /** A fighter whose fight ended while he was offline goes back where it took him in. */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) RaidReturns.get(player.m_20194_()).onJoin(player);
    }
}
