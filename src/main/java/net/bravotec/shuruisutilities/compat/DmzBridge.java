package net.bravotec.shuruisutilities.compat;

import java.util.Collection;
import java.util.List;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C;
import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

/**
 * The suite's one door into DragonMineZ's player data: stats lookup and resync, shrine stat
 * bonuses keyed by their source, and the saga difficulty. Every method answers "no data" (null or
 * false) for a player without DragonMineZ stats instead of throwing.
 */
public final class DmzBridge {

    /** The stat keys DragonMineZ knows, as shrines and their command name them. */
    public static final String[] STAT_KEYS = {"STR", "SKP", "RES", "STM", "VIT", "PWR", "ENE"};

    private DmzBridge() {}

    public static boolean isValidStat(String stat) {
        return stat != null && List.of(STAT_KEYS).contains(stat);
    }

    /** The player's DragonMineZ stats, or null when they have none. */
    public static StatsData stats(Player player) {
        return player == null ? null : StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElse(null);
    }

    /** Sends the player's current stats to their client after the server changed them. */
    public static void resyncStats(ServerPlayer player) {
        StatsData stats = stats(player);
        if (stats == null) return;
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new S2C.SyncStatsS2C(player.m_20148_(), stats.save()));
    }

    /** Applies a percent bonus to one stat under a source key; the same key replaces its earlier bonus. */
    public static void applyStatBonus(ServerPlayer player, String statKey, double percent, String source) {
        StatsData stats = stats(player);
        if (stats == null || !isValidStat(statKey)) return;
        stats.getStats().setBonus(source, statKey, percent);
        resyncStats(player);
    }

    public static void removeStatBonus(ServerPlayer player, String source) {
        StatsData stats = stats(player);
        if (stats == null) return;
        stats.getStats().removeBonus(source);
        resyncStats(player);
    }

    /** Removes the bonuses of every listed source (shrine names) at once. */
    public static void clearAllShrineBonuses(ServerPlayer player, Collection<String> sources) {
        StatsData stats = stats(player);
        if (stats == null) return;
        for (String source : sources) stats.getStats().removeBonus(source);
        resyncStats(player);
    }

    /** False when the player has no DragonMineZ character to hold a difficulty. */
    public static boolean setSagaDifficulty(ServerPlayer player, Difficulty difficulty) {
        StatsData stats = stats(player);
        if (stats == null || !stats.getStatus().isHasCreatedCharacter()) return false;
        stats.setSagaDifficulty(difficulty);
        resyncStats(player);
        return true;
    }
}
