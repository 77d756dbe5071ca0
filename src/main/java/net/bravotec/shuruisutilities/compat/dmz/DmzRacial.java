package net.bravotec.shuruisutilities.compat.dmz;

import com.dragonminez.common.stats.StatsData;
import net.bravotec.shuruisutilities.compat.DmzBridge;
import net.minecraft.server.level.ServerPlayer;

import java.util.Locale;

/** The DragonMineZ race of a player's character, lower case, as the racial settings are keyed. */
public final class DmzRacial {

    private DmzRacial() {
    }

    /** The race id, null for a player who has not made a character. */
    public static String idOf(ServerPlayer player) {
        StatsData stats = DmzBridge.stats(player);
        if (stats == null || !stats.getStatus().isHasCreatedCharacter()) return null;
        String race = stats.getCharacter().getRace();
        return race == null || race.isEmpty() ? null : race.toLowerCase(Locale.ROOT);
    }
}
