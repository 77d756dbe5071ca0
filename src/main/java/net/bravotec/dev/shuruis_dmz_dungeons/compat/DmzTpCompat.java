package net.bravotec.dev.shuruis_dmz_dungeons.compat;

import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;
import net.bravotec.dev.shuruis_dmz_dungeons.Shuruis_dmz_dungeons;
import net.bravotec.shuruisutilities.compat.DmzBridge;

/** Pays DragonMineZ training points through the suite's bridge. */
public final class DmzTpCompat {

    private DmzTpCompat() {}

    /** Adds TP to the player's stats and resyncs them; a player without stats gets nothing. */
    public static void awardTp(ServerPlayer player, int amount) {
        try {
            StatsData stats = DmzBridge.stats(player);
            if (stats == null || stats.getResources() == null) return;
            stats.getResources().addTrainingPoints(amount);
            DmzBridge.resyncStats(player);
        } catch (Throwable t) {
            Shuruis_dmz_dungeons.LOGGER.warn("[{}] Could not award {} TP: {}", "dmz_ragnarok", amount, t.toString());
        }
    }
}
