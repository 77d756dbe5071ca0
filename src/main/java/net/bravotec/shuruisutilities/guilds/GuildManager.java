package net.bravotec.shuruisutilities.guilds;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.bravotec.shuruisutilities.content.ContentItems;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.guilds.model.ChunkKey;
import net.bravotec.shuruisutilities.guilds.model.Guild;
import net.bravotec.shuruisutilities.guilds.model.GuildRelation;
import net.bravotec.shuruisutilities.guilds.model.GuildRole;
import net.bravotec.shuruisutilities.guilds.network.GuildClaimSync;
import net.bravotec.shuruisutilities.shard.ShardExecutor;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Every guild, in memory, with an index from claimed chunk to owner. Each guild is one JSON record in
 * the typed store and, on a network, one row of the shared guild table (through
 * {@link ShardGuildBridge}), which is then the authority every server loads from.
 */
public final class GuildManager {

    /** Guild settings, kept as JSON in the SU folder and edited by /guild admin. */
    public static class Config {
        public int maxMembers = 20;
        /** Zeni to found a guild; 0 = free. */
        public long creationCost = 0;
        /** Taken from the guild bank per chunk; 0 = free. */
        public long claimCost = 0;
        /** Claims every guild has, before battle power. */
        public int baseClaims = 8;
        /** Battle power that earns one more claim. */
        public double powerPerClaim = 10_000;
        public int raidDefenderOptInSeconds = 60;
        public int raidCountdownSeconds = 30;
        public int raidTimeLimitSeconds = 600;
        public long raidSuccessLockoutMillis = 24L * 3_600_000L;
        public long raidFailureLockoutMillis = 6L * 3_600_000L;
        public int raidWinTicketReward = 1;
        /** Share of container contents, and of blocks, a won raid salvages. */
        public double salvageContainerRate = 0.5;
        public double salvageBlockRate = 0.1;
        public int salvageScanHeightAbove = 32;
        /** Per-block salvage rates by block id, over salvageBlockRate. */
        public Map<String, Double> salvageBlockRateOverrides = new LinkedHashMap<>();
    }

    private static final Map<String, Guild> guilds = new ConcurrentHashMap<>();
    /** Claim key to owning guild id. */
    private static final Map<String, String> claimIndex = new ConcurrentHashMap<>();
    /** Guilds whose member power changed since the last flush. */
    private static final Set<String> powerDirty = ConcurrentHashMap.newKeySet();
    /** Bumped by every save of a guild, so an older queued power save knows it is stale. */
    private static final Map<String, AtomicLong> saveGeneration = new ConcurrentHashMap<>();
    private static Config config = new Config();

    private GuildManager() {}

    private static File configFile() {
        return new File(new File(ShuruisUtilities.getSUDirectory(), "Guilds"), "config.json");
    }

    public static Config config() {
        return config;
    }

    public static void saveConfig() {
        DataManager.save(config, configFile());
    }

    /** Reads the config and the guilds; on a network the shared table wins, seeded once from here. */
    public static void load() {
        // The raid ticket is one of the suite's items: naming it registers them before a raid or
        // /guild admin ticket looks it up by id.
        ContentItems.byName("ss_ticket");
        Config read = DataManager.load(Config.class, configFile());
        config = read == null ? new Config() : read;
        if (read == null) saveConfig();
        Map<String, Guild> local = DataManager.getInstance().loadAll(Guild.class);
        Map<String, Guild> loaded = local;
        if (ShardGuildBridge.shared()) {
            ShardGuildBridge.importLocal(local);
            loaded = ShardGuildBridge.loadAll();
        }
        guilds.clear();
        claimIndex.clear();
        for (Guild g : loaded.values()) if (g != null && g.id != null) put(g);
        LoggingHandler.sulog.info("[Guilds] Loaded {} guild(s).", guilds.size());
    }

    private static void put(Guild g) {
        Guild old = guilds.put(g.id, g);
        if (old != null) claimIndex.values().removeIf(old.id::equals);
        for (String key : g.claims) claimIndex.put(key, g.id);
    }

    /** Writes a guild to disk and, on a network, shares a copy taken now. */
    public static void save(Guild g) {
        saveGeneration.computeIfAbsent(g.id, k -> new AtomicLong()).incrementAndGet();
        powerDirty.remove(g.id);
        DataManager.getInstance().save(g, g.id);
        if (ShardGuildBridge.shared()) {
            Guild copy = DataManager.getGson().fromJson(DataManager.getGson().toJson(g), Guild.class);
            ShardExecutor.submit(() -> ShardGuildBridge.save(copy));
        }
    }

    public static void saveAll() {
        for (Guild g : guilds.values()) DataManager.getInstance().save(g, g.id);
        powerDirty.clear();
    }

    public static Collection<Guild> allGuilds() {
        return Collections.unmodifiableCollection(guilds.values());
    }

    public static Guild byId(String id) {
        return id == null ? null : guilds.get(id);
    }

    public static Guild byName(String name) {
        for (Guild g : guilds.values()) if (g.name.equalsIgnoreCase(name)) return g;
        return null;
    }

    public static boolean nameTaken(String name) {
        return byName(name) != null;
    }

    public static Guild guildOf(UUID player) {
        if (player == null) return null;
        String key = player.toString();
        for (Guild g : guilds.values()) if (g.members.containsKey(key)) return g;
        return null;
    }

    /** Another guild than {@code g} that also lists this member key, or null. */
    public static Guild otherGuildWith(Guild g, String memberKey) {
        for (Guild o : guilds.values()) if (!o.id.equals(g.id) && o.members.containsKey(memberKey)) return o;
        return null;
    }

    public static Guild create(String name, UUID leader) {
        Guild g = new Guild();
        g.id = UUID.randomUUID().toString();
        g.name = name;
        g.leader = leader.toString();
        g.members.put(g.leader, GuildRole.LEADER);
        put(g);
        save(g);
        return g;
    }

    public static boolean rename(Guild g, String name) {
        Guild other = byName(name);
        if (other != null && !other.id.equals(g.id)) return false;
        g.name = name;
        save(g);
        GuildClaimSync.sendToAll();
        return true;
    }

    public static void disband(Guild g) {
        guilds.remove(g.id);
        claimIndex.values().removeIf(g.id::equals);
        DataManager.getInstance().delete(Guild.class, g.id);
        if (ShardGuildBridge.shared()) ShardExecutor.submit(() -> ShardGuildBridge.delete(g.id));
        GuildClaimSync.sendToAll();
    }

    public static void addMember(Guild g, UUID uuid, GuildRole role, String name) {
        String key = uuid.toString();
        g.members.put(key, role);
        g.memberNames.put(key, name);
        g.invites.remove(key);
        save(g);
        GuildClaimSync.sendToAll();
    }

    public static void removeMember(Guild g, UUID uuid) {
        String key = uuid.toString();
        g.members.remove(key);
        g.memberPower.remove(key);
        g.memberPermissions.remove(key);
        save(g);
        GuildClaimSync.sendToAll();
    }

    /** The old leader steps down to officer. */
    public static void transferLeader(Guild g, UUID target) {
        if (g.leader != null && g.members.containsKey(g.leader)) g.members.put(g.leader, GuildRole.OFFICER);
        g.leader = target.toString();
        g.members.put(g.leader, GuildRole.LEADER);
        g.memberPermissions.remove(g.leader);
        save(g);
    }

    /** Declares a relation from g to other; NEUTRAL withdraws the declaration. */
    public static void setRelation(Guild g, Guild other, GuildRelation rel) {
        if (rel == GuildRelation.NEUTRAL) g.relations.remove(other.id);
        else g.relations.put(other.id, rel);
        save(g);
        GuildClaimSync.sendToAll();
    }

    /**
     * The relation that holds between two guilds: an enemy declaration on either side makes them
     * enemies; ally needs both sides, truce needs both sides at truce or ally; else neutral.
     */
    public static GuildRelation effectiveRelation(Guild a, Guild b) {
        GuildRelation ab = a.relationTo(b.id), ba = b.relationTo(a.id);
        if (ab == GuildRelation.ENEMY || ba == GuildRelation.ENEMY) return GuildRelation.ENEMY;
        if (ab == GuildRelation.ALLY && ba == GuildRelation.ALLY) return GuildRelation.ALLY;
        boolean friendlyAb = ab == GuildRelation.ALLY || ab == GuildRelation.TRUCE;
        boolean friendlyBa = ba == GuildRelation.ALLY || ba == GuildRelation.TRUCE;
        return friendlyAb && friendlyBa ? GuildRelation.TRUCE : GuildRelation.NEUTRAL;
    }

    /* --- claims --- */

    public static Guild claimOwner(String key) {
        String id = claimIndex.get(key);
        return id == null ? null : guilds.get(id);
    }

    public static Guild claimOwner(Level level, BlockPos pos) {
        return claimOwner(ChunkKey.of(level, pos));
    }

    /** Claims a chunk; a chunk seized from another guild leaves that guild. */
    public static void claim(Guild g, String key) {
        Guild previous = claimOwner(key);
        if (previous != null && !previous.id.equals(g.id)) {
            previous.claims.remove(key);
            save(previous);
        }
        g.claims.add(key);
        claimIndex.put(key, g.id);
        save(g);
        GuildClaimSync.sendToAll();
    }

    public static void unclaim(Guild g, String key) {
        g.claims.remove(key);
        claimIndex.remove(key, g.id);
        save(g);
        GuildClaimSync.sendToAll();
    }

    public static void unclaimAll(Guild g) {
        for (String key : g.claims) claimIndex.remove(key, g.id);
        g.claims.clear();
        save(g);
        GuildClaimSync.sendToAll();
    }

    /** Base claims plus one per {@code powerPerClaim} of battle power. */
    public static long maxClaims(Guild g) {
        double per = config.powerPerClaim;
        return config.baseClaims + (per > 0 ? (long) Math.floor(g.battlePower() / per) : 0);
    }

    /** A guild holding more land than its power supports can lose chunks to its enemies. */
    public static boolean isOverclaimable(Guild g) {
        return g.claims.size() > maxClaims(g);
    }

    /* --- power and names --- */

    /** Records the player's current battle power and name in their guild. */
    public static void refreshMemberPower(ServerPlayer player) {
        Guild g = guildOf(player.m_20148_());
        if (g == null) return;
        String key = player.m_20148_().toString();
        StatsData stats = player.getCapability(StatsCapability.INSTANCE).resolve().orElse(null);
        double power = stats == null ? 0.0 : stats.getBattlePowerExact();
        String name = player.m_36316_().getName();
        Double before = g.memberPower.put(key, power);
        String oldName = g.memberNames.put(key, name);
        if (before == null || before != power || !name.equals(oldName)) powerDirty.add(g.id);
    }

    /**
     * Writes the guilds whose power changed. On a network only the power and name maps are merged
     * into the shared record, and a save made meanwhile supersedes the merge.
     */
    public static void flushMemberPower() {
        for (String id : powerDirty.toArray(new String[0])) {
            powerDirty.remove(id);
            Guild g = guilds.get(id);
            if (g == null) continue;
            DataManager.getInstance().save(g, g.id);
            if (ShardGuildBridge.shared()) {
                AtomicLong gen = saveGeneration.computeIfAbsent(id, k -> new AtomicLong());
                long at = gen.get();
                ShardGuildBridge.savePowerOffThread(g, () -> gen.get() != at);
            }
        }
    }

    /** A member's stored name, else the server's profile cache, else the raw key. */
    public static String memberDisplayName(MinecraftServer server, Guild g, String key) {
        String stored = key == null ? null : g.memberNames.get(key);
        if (stored != null) return stored;
        String cached = profileCacheName(server, key);
        return cached != null ? cached : String.valueOf(key);
    }

    public static String profileCacheName(MinecraftServer server, String key) {
        if (server == null || key == null || server.m_129927_() == null) return null;
        try {
            return server.m_129927_().m_11002_(UUID.fromString(key)).map(p -> p.getName()).orElse(null);
        } catch (IllegalArgumentException notUuid) {
            return null;
        }
    }

    /* --- changes from other servers --- */

    static void replaceLocally(Guild g) {
        put(g);
        DataManager.getInstance().save(g, g.id);
        GuildClaimSync.sendToAll();
    }

    static void forgetLocally(String id) {
        if (guilds.remove(id) == null) return;
        claimIndex.values().removeIf(id::equals);
        DataManager.getInstance().delete(Guild.class, id);
        GuildClaimSync.sendToAll();
    }
}
