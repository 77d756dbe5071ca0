/*
 * Decides whether two players count as allies for bounties: the same player, members of one guild,
 * or a pair seen in the same party within the last 72 hours. A server-tick Sampler calls sample
 * every 100 end-phase ticks. sample stamps each co-partied online pair with the current time,
 * prunes stale stamps and saves to a JSON file, and in shard mode it also pushes the stamps to a
 * shared store. load fills the stamp map that areAllies and partyWindowRemaining read, and
 * applyRemoteChanges merges stamps from other servers into it. All state is static: the stamp map,
 * the tick counter and one log-once flag that both failure paths share.
 */
package net.bravotec.shuruisutilities.bounty;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.guilds.GuildManager;
import net.bravotec.shuruisutilities.guilds.model.Guild;
import net.bravotec.shuruisutilities.shard.ShardBountyAllies;
import net.bravotec.shuruisutilities.shard.ShardExecutor;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

public final class BountyAllies {

    /**
     * 72 × 60 × 60 × 1000 = 259,200,000 ms; the long literals keep the product in long arithmetic.
     */
    public static final long PARTY_WINDOW_MILLIS = 72L * 60L * 60L * 1000L;

    /**
     * At the normal 20 ticks per second this samples about every five seconds.
     */
    private static final int SAMPLE_INTERVAL_TICKS = 100;

    public static class AllyData {
        /**
         * Keys come from key(); values are epoch-millisecond times the pair was last seen partied.
         */
        public Map<String, Long> partiedAt = new HashMap<>();
    }

    /**
     * Replaced wholesale by load, never mutated in place there.
     */
    private static AllyData data = new AllyData();
    private static int counter = 0;
    /**
     * Shared by areAllies and sample, so after the first failure in either, neither logs again.
     */
    private static boolean loggedPartyFailure = false;

    private BountyAllies() {}

    private static File file() {
        return new File(ShuruisUtilities.getSUDirectory(), "bounty_allies.json");
    }

    public static void load() {
        AllyData loaded = DataManager.load(AllyData.class, file());
        // A null result or a null map starts from an empty set instead.
        data = loaded != null && loaded.partiedAt != null ? loaded : new AllyData();

        // In shard mode the disk copy is imported into the shared store, and the working set is
        // then loaded from the shared store so ally pairs recorded by other servers count here too.
        if (ShardBountyAllies.active()) {
            ShardBountyAllies.importLocal(new HashMap<>(data.partiedAt));
            AllyData shared = new AllyData();
            shared.partiedAt.putAll(ShardBountyAllies.loadAll());
            data = shared;
        }

        // Counted after the shard merge, so the expired figure covers shared records too.
        int before = data.partiedAt.size();
        prune();
        LoggingHandler.sulog.info("[Bounty] Loaded {} party ally record(s){}{}",
                data.partiedAt.size(),
                ShardBountyAllies.active() ? " (shared)" : "",
                before == data.partiedAt.size() ? "" : " (" + (before - data.partiedAt.size()) + " expired)");
    }

    public static void save() {
        DataManager.save(data, file());
    }

    // Merges party stamps reported by other servers, keeping the newest stamp per pair.
    public static void applyRemoteChanges(List<ShardBountyAllies.Change> changes) {
        for (ShardBountyAllies.Change c : changes) {
            // Keeps the later stamp: local 500 and remote 400 keep 500, and an absent key is
            // simply inserted.
            data.partiedAt.merge(c.pairKey(), c.partiedAt(), Math::max);
        }
    }

    public static boolean areAllies(ServerPlayer a, ServerPlayer b) {
        if (a == null || b == null) return false;
        // Same UUID short-circuits before any guild lookup.
        if (a.m_20148_().equals(b.m_20148_())) return true;

        try {
            if (sameGuild(a.m_20148_(), b.m_20148_())) return true;

            Long stamp = data.partiedAt.get(key(a.m_20148_(), b.m_20148_()));
            // The boundary is inclusive: a stamp exactly 72 hours old still makes the pair allies.
            return stamp != null && System.currentTimeMillis() - stamp <= PARTY_WINDOW_MILLIS;
        } catch (Throwable t) {
            // Fail closed: on an uncertain ally state, treat the pair as allies so the bounty is
            // not paid. Logged once.
            if (!loggedPartyFailure) {
                loggedPartyFailure = true;
                LoggingHandler.sulog.warn("[Bounty] Ally check failed; treating the pair as allied so the bounty is not paid. Cause: {}", t.toString());
            }
            return true;
        }
    }

    /**
     * Returns milliseconds left, or 0 for an unknown or expired pair; a stamp one hour old gives
     * 255,600,000. Guilds are not consulted.
     */
    public static long partyWindowRemaining(UUID a, UUID b) {
        Long stamp = data.partiedAt.get(key(a, b));
        if (stamp == null) return 0L;
        long left = PARTY_WINDOW_MILLIS - (System.currentTimeMillis() - stamp);
        return Math.max(0L, left);
    }

    private static boolean sameGuild(UUID a, UUID b) {
        Guild ga = GuildManager.guildOf(a);
        if (ga == null) return false;
        Guild gb = GuildManager.guildOf(b);
        // Both players need a guild and a non-null id, so two guildless players never match here.
        return gb != null && ga.id != null && ga.id.equals(gb.id);
    }

    private static String key(UUID a, UUID b) {
        String x = a.toString();
        String y = b.toString();
        // Ordering makes the key symmetric, so key(a, b) equals key(b, a).
        return x.compareTo(y) <= 0 ? x + "|" + y : y + "|" + x;
    }

    public static final class Sampler {
        @SubscribeEvent
        public void onServerTick(TickEvent.ServerTickEvent event) {
            // Only END-phase events count, so each tick advances the counter once.
            if (event.phase != TickEvent.Phase.END) return;
            // The pre-increment fires on the 100th counted tick, then the counter resets.
            if (++counter < SAMPLE_INTERVAL_TICKS) return;
            counter = 0;
            sample();
        }
    }

    private static void sample() {
        try {
            if (!ModList.get().isLoaded("dragonminez")) return;
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return;

            List<ServerPlayer> players = server.m_6846_().m_11314_();
            // Fewer than two players leaves no pair to stamp.
            if (players.size() < 2) return;

            long now = System.currentTimeMillis();
            boolean changed = false;
            // Stamps written this sample, keyed by pair; forwarded to the shared store in shard mode.
            Map<String, Long> stamped = new HashMap<>();
            for (int i = 0; i < players.size(); i++) {
                // Starting j at i + 1 visits each unordered pair once; 4 players give 6 pairs.
                for (int j = i + 1; j < players.size(); j++) {
                    ServerPlayer a = players.get(i);
                    ServerPlayer b = players.get(j);
                    if (DmzParties.sameParty(a, b)) {
                        String k = key(a.m_20148_(), b.m_20148_());
                        // Every pair stamped in one sample gets the same now value.
                        data.partiedAt.put(k, now);
                        stamped.put(k, now);
                        changed = true;
                    }
                }
            }
            if (changed) {
                // Pruning and saving happen only when some pair was stamped, so on-disk expiry
                // waits for a party sighting.
                prune();
                save();
                // Shard mode: also write the stamps to the shared store, off the tick thread.
                if (ShardBountyAllies.active()) {
                    // stamped is a fresh local map that is no longer written after this point, so
                    // the queued task reads it alone.
                    ShardExecutor.submit(() -> ShardBountyAllies.stamp(stamped));
                }
            }
        } catch (Throwable t) {
            // Sets the same flag as areAllies, silencing that path's warning too.
            if (!loggedPartyFailure) {
                loggedPartyFailure = true;
                LoggingHandler.sulog.warn("[Bounty] Party sampling failed; the party half of the ally rule is inactive this run. Cause: {}", t.toString());
            }
        }
    }

    private static void prune() {
        long now = System.currentTimeMillis();
        // A null stamp is treated as expired.
        data.partiedAt.entrySet().removeIf(e -> e.getValue() == null
                || now - e.getValue() > PARTY_WINDOW_MILLIS);
    }
}
