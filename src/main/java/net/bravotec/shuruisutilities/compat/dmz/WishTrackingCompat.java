package net.bravotec.shuruisutilities.compat.dmz;

import com.dragonminez.server.events.DragonBallsHandler;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.ModList;
import net.bravotec.shuruisutilities.corrupted.ShadowDragonStorage;

/**
 * The DragonMineZ side of the shadow dragon wish cycle. Arming the swap turns DragonMineZ's own
 * dragon-ball generation off (saving the setting first); resetting the cycle restores it.
 */
public final class WishTrackingCompat {

    private WishTrackingCompat() {}

    /**
     * Clears the count and disarms the swap; false when DragonMineZ is absent, so no generation
     * setting could be restored.
     */
    public static boolean resetCycle(MinecraftServer server) {
        ShadowDragonStorage storage = ShadowDragonStorage.get(server);
        storage.resetCounters();
        if (!ModList.get().isLoaded("dragonminez")) return false;
        Boolean saved = storage.takeSavedGenerateDragonBalls();
        if (saved != null) DragonBallsHandler.generateDragonBalls = saved;
        return true;
    }

    /** Arms the swap now, whatever the count; false when DragonMineZ is absent. */
    public static boolean forceArm(MinecraftServer server) {
        if (!ModList.get().isLoaded("dragonminez")) return false;
        ShadowDragonStorage.get(server).arm(DragonBallsHandler.generateDragonBalls);
        DragonBallsHandler.generateDragonBalls = false;
        return true;
    }
}
