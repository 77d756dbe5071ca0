package net.bravotec.shuruisutilities.compat.dmz;

import com.dragonminez.common.stats.StatsData;
import net.bravotec.shuruisutilities.compat.DmzBridge;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Takes or gives back a share of a player's DragonMineZ ki and stamina; other entities have none. */
public final class DmzResourceDrain {

    private DmzResourceDrain() {
    }

    /** Drains the given percents of the victim's full ki and stamina. */
    public static void drain(LivingEntity victim, double kiPercent, double staminaPercent) {
        change(victim, -kiPercent, -staminaPercent);
    }

    /** Restores the given percents of the player's full ki and stamina. */
    public static void restorePercent(LivingEntity ally, double kiPercent, double staminaPercent) {
        change(ally, kiPercent, staminaPercent);
    }

    private static void change(LivingEntity entity, double kiPercent, double staminaPercent) {
        if (!(entity instanceof Player player)) return;
        StatsData stats = DmzBridge.stats(player);
        if (stats == null) return;
        StatsData.Resources res = stats.getResources();
        res.setEnergy(res.getEnergy() + (float) (res.getMaxEnergy() * kiPercent / 100.0));
        res.setStamina(res.getStamina() + (float) (res.getMaxStamina() * staminaPercent / 100.0));
    }
}
