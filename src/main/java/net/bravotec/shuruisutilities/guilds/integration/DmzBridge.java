package net.bravotec.shuruisutilities.guilds.integration;

import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** DragonMineZ rewards granted by guild and region features. */
public final class DmzBridge {

    private DmzBridge() {}

    /** Gives the player training points; false when they have no DMZ stats or the amount is none. */
    public static boolean awardTp(Player player, int amount) {
        StatsData stats = net.bravotec.shuruisutilities.compat.DmzBridge.stats(player);
        if (stats == null || amount <= 0) return false;
        stats.getResources().addTrainingPoints(amount);
        if (player instanceof ServerPlayer sp) net.bravotec.shuruisutilities.compat.DmzBridge.resyncStats(sp);
        return true;
    }
}
