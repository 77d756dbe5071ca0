package net.bravotec.shuruisutilities.compat.dmz;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.server.events.DragonBallsHandler;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.bravotec.shuruisutilities.core.SUConfig;
import net.bravotec.shuruisutilities.corrupted.ShadowDragonStorage;

/**
 * The DragonMineZ side of the shadow dragon wish cycle: granted wishes are counted, and arming
 * the swap turns DragonMineZ's own dragon-ball generation off (saving the setting first);
 * resetting the cycle, or the shadow dragon departing, restores it.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class WishTrackingCompat {

    private WishTrackingCompat() {}

    /**
     * Clears the count and disarms the swap; false when DragonMineZ is absent, so no generation
     * setting could be restored.
     */
    public static boolean resetCycle(MinecraftServer server) {
        ShadowDragonStorage.get(server).resetCounters();
        return restoreGeneration(server);
    }

    /**
     * Hands DragonMineZ back the generation setting the swap saved; false when DragonMineZ is
     * absent.
     */
    private static boolean restoreGeneration(MinecraftServer server) {
        if (!ModList.get().isLoaded("dragonminez")) return false;
        Boolean saved = ShadowDragonStorage.get(server).takeSavedGenerateDragonBalls();
        if (saved != null) DragonBallsHandler.generateDragonBalls = saved;
        return true;
    }

    /**
     * DragonMineZ starts with its own generation setting: an armed cycle turns it off again before
     * the balls are scattered, and a cycle disarmed since hands the saved one back.
     */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        MinecraftServer server = event.getServer();
        if (ShadowDragonStorage.get(server).isArmed()) forceArm(server);
        else restoreGeneration(server);
    }

    /**
     * Each wish DragonMineZ grants counts towards the cycle, while it is not armed; the wish that
     * reaches {@link SUConfig#wishTrackingThreshold} arms the swap.
     */
    @SubscribeEvent
    public static void onWishGranted(DMZEvent.WishGrantedEvent event) {
        MinecraftServer server = event.getPlayer().m_20194_();
        ShadowDragonStorage storage = ShadowDragonStorage.get(server);
        if (!storage.isArmed() && storage.countWish() >= SUConfig.wishTrackingThreshold) forceArm(server);
    }

    /** Arms the swap now, whatever the count; false when DragonMineZ is absent. */
    public static boolean forceArm(MinecraftServer server) {
        if (!ModList.get().isLoaded("dragonminez")) return false;
        ShadowDragonStorage.get(server).arm(DragonBallsHandler.generateDragonBalls);
        DragonBallsHandler.generateDragonBalls = false;
        return true;
    }
}
