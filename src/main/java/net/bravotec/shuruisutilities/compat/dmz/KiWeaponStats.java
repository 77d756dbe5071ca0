package net.bravotec.shuruisutilities.compat.dmz;

import com.dragonminez.common.stats.StatsData;
import net.bravotec.shuruisutilities.compat.DmzBridge;
import net.minecraft.server.level.ServerPlayer;

import java.util.Map;

/** Damage of a ki weapon: a share of the wielder's ki damage set by the weapon kind. */
public final class KiWeaponStats {

    /** Share of ki damage each weapon kind deals on a hit. */
    private static final Map<String, Float> SHARE = Map.of("clawlance", 0.6F);

    private KiWeaponStats() {
    }

    public static float damageFor(ServerPlayer player, String weapon) {
        StatsData stats = DmzBridge.stats(player);
        Float share = SHARE.get(weapon);
        return stats == null || share == null ? 0.0F : (float) stats.getKiDamage() * share;
    }
}
