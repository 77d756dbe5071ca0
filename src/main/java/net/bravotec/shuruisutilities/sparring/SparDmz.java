/*
 * Wraps a player's DragonMineZ stats for the spar code, and each call fetches StatsData through
 * DmzBridge afresh. Every reader falls back to false or 0 when no stats are found, and the two
 * stat writers then return without effect. After a change, both writers resync the player's stats.
 */
package net.bravotec.shuruisutilities.sparring;

import com.dragonminez.common.stats.StatsData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;
import net.bravotec.shuruisutilities.compat.DmzBridge;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/** The DragonMineZ side of a spar: character, battle power, friendly fist, healing and TP. */
public final class SparDmz {
    private SparDmz() {}

    /** DragonMineZ is loaded. */
    public static boolean available() {
        return ModList.get().isLoaded("dragonminez");
    }

    public static boolean hasCharacter(ServerPlayer player) {
        StatsData s = DmzBridge.stats(player);
        // True only once a character has been created; a player with no stats at all also counts
        // as having none.
        return s != null && s.getStatus().isHasCreatedCharacter();
    }

    public static double battlePower(ServerPlayer player) {
        StatsData s = DmzBridge.stats(player);
        // A player without stats gives 0, which award treats as the weaker side (closeness 0),
        // while both at 0 counts as an even match.
        return s == null ? 0 : s.getBattlePowerExact();
    }

    public static boolean isFriendlyFist(ServerPlayer player) {
        StatsData s = DmzBridge.stats(player);
        return s != null && s.getStatus().isFriendlyFist();
    }

    public static void setFriendlyFist(ServerPlayer player, boolean on) {
        StatsData s = DmzBridge.stats(player);
        if (s == null) return;
        s.getStatus().setFriendlyFist(on);
        DmzBridge.resyncStats(player);
    }

    public static boolean isKnockedDown(ServerPlayer player) {
        StatsData s = DmzBridge.stats(player);
        return s != null && s.getStatus().isKnockedDown();
    }

    public static void fullHeal(ServerPlayer player) {
        player.m_21153_(player.m_21233_());
    }

    /** The TP price of one more stat point, 0 without a character. */
    public static int singleStatCost(ServerPlayer player) {
        StatsData s = DmzBridge.stats(player);
        return s == null ? 0 : s.getStatCost();
    }

    public static void awardTrainingPoints(ServerPlayer player, int amount) {
        StatsData s = DmzBridge.stats(player);
        // Zero or negative amounts are dropped here, so nothing is logged for them either.
        if (s == null || amount <= 0) return;
        s.getResources().addTrainingPoints(amount);
        DmzBridge.resyncStats(player);
        LoggingHandler.sulog.info("[Spar] {} earned {} TP", player.m_36316_().getName(), amount);
    }
}
