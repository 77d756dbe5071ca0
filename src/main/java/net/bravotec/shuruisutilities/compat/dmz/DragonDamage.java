package net.bravotec.shuruisutilities.compat.dmz;

import com.dragonminez.common.stats.StatsData;
import net.bravotec.shuruisutilities.compat.DmzBridge;
import net.minecraft.server.level.ServerPlayer;

/** How hard a player's dragon and god techniques hit, from their DragonMineZ melee and ki damage. */
public final class DragonDamage {

    private DragonDamage() {
    }

    /** The player's full striking power: melee plus ki damage (0 without a character). */
    public static float total(ServerPlayer player) {
        StatsData stats = DmzBridge.stats(player);
        return stats == null ? 0.0F : (float) (stats.getMeleeDamage() + stats.getKiDamage());
    }

    /** The share of {@link #total} one of {@code ticks} damage ticks deals, so the ticks add up to one full hit. */
    public static float perTick(ServerPlayer player, int ticks) {
        return ticks <= 0 ? 0.0F : total(player) / ticks;
    }
}
