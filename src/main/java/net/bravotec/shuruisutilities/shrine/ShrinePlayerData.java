/*
 * Stores each player's shrine buffs as NBT under their persistent data, in two compounds, "stats"
 * and "tps", each mapping a shrine name to one buff record. The put methods build a fresh record
 * and write it over any earlier buff from the same shrine. The get methods turn the records back
 * into StatBuff and TpBuff values, and the remove methods drop one shrine's entry. Every access
 * goes through section, so even reading a player who never had a buff creates the empty path
 * instead of failing.
 */
package net.bravotec.shuruisutilities.shrine;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * A player's live shrine buffs, keyed by shrine name, kept in the player's persisted data
 * ({@code PlayerPersisted.su_shrine}) so they survive a relog. The getters return copies, so
 * callers may remove entries while iterating.
 */
public final class ShrinePlayerData {
    /**
     * Name of the compound under PlayerPersisted that holds both the stats and the tps sections.
     */
    private static final String KEY = "su_shrine";

    private ShrinePlayerData() {}

    /**
     * One stat buff as read back by getStats; expiry is stored and returned unchanged, with no
     * check here of whether it has passed.
     */
    public static final class StatBuff {
        public final String statKey;
        public final double percent;
        public final long expiry;

        StatBuff(String statKey, double percent, long expiry) {
            this.statKey = statKey;
            this.percent = percent;
            this.expiry = expiry;
        }
    }

    public static final class TpBuff {
        public final double percent;
        public final long expiry;

        TpBuff(double percent, long expiry) {
            this.percent = percent;
            this.expiry = expiry;
        }
    }

    /** The "stats" or "tps" compound of the player's shrine data, added when missing. */
    private static CompoundTag section(Player player, String name) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        if (!persisted.m_128441_(KEY)) persisted.m_128365_(KEY, new CompoundTag());
        CompoundTag shrine = persisted.m_128469_(KEY);
        if (!shrine.m_128441_(name)) shrine.m_128365_(name, new CompoundTag());
        return shrine.m_128469_(name);
    }

    public static void putStat(ServerPlayer player, String shrine, String stat, double percent, long expiry) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("stat", stat);
        t.m_128347_("percent", percent);
        t.m_128356_("expiry", expiry);
        // Keyed by shrine name, so a second buff from the same shrine replaces the first, while
        // buffs from different shrines sit side by side.
        section(player, "stats").m_128365_(shrine, t);
    }

    public static void putTp(ServerPlayer player, String shrine, double percent, long expiry) {
        CompoundTag t = new CompoundTag();
        t.m_128347_("percent", percent);
        t.m_128356_("expiry", expiry);
        section(player, "tps").m_128365_(shrine, t);
    }

    public static Map<String, StatBuff> getStats(Player player) {
        Map<String, StatBuff> out = new LinkedHashMap<>();
        CompoundTag stats = section(player, "stats");
        // The LinkedHashMap keeps whatever order the compound's keys come in for the caller.
        for (String name : stats.m_128431_()) {
            CompoundTag t = stats.m_128469_(name);
            out.put(name, new StatBuff(t.m_128461_("stat"), t.m_128459_("percent"), t.m_128454_("expiry")));
        }
        return out;
    }

    public static Map<String, TpBuff> getTps(Player player) {
        Map<String, TpBuff> out = new LinkedHashMap<>();
        CompoundTag tps = section(player, "tps");
        for (String name : tps.m_128431_()) {
            CompoundTag t = tps.m_128469_(name);
            out.put(name, new TpBuff(t.m_128459_("percent"), t.m_128454_("expiry")));
        }
        return out;
    }

    public static void removeStat(ServerPlayer player, String shrine) {
        // Only that shrine's stat buff goes; its TP buff, if any, stays in tps until removeTp.
        section(player, "stats").m_128473_(shrine);
    }

    public static void removeTp(ServerPlayer player, String shrine) {
        section(player, "tps").m_128473_(shrine);
    }
}
