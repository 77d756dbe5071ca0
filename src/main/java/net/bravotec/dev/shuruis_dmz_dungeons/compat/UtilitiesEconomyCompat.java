package net.bravotec.dev.shuruis_dmz_dungeons.compat;

import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.economy.EconomyManager;

/** Credits zeni through the suite's economy. */
public final class UtilitiesEconomyCompat {

    private UtilitiesEconomyCompat() {}

    /** Adds earned zeni; false for a non-positive amount, which changes nothing. */
    public static boolean addBalance(ServerPlayer player, long amount) {
        if (amount <= 0) return false;
        EconomyManager.earn(player.m_20148_(), amount);
        return true;
    }
}
