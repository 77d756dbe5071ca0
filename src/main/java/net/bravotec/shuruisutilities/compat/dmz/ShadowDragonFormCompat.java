package net.bravotec.shuruisutilities.compat.dmz;

import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.compat.DmzBridge;

/** Gives an unlocked player the DragonMineZ form skill of a special form group (omega_shenron). */
public final class ShadowDragonFormCompat {

    private ShadowDragonFormCompat() {}

    public static void applyFormSkill(ServerPlayer player, String group) {
        StatsData stats = DmzBridge.stats(player);
        if (stats == null) return;
        stats.learnFormSkill(group);
        DmzBridge.resyncStats(player);
    }
}
