package net.bravotec.dev.shuruis_raid_bosses.rift;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.bravotec.dev.shuruis_raid_bosses.KeyGate;
import net.bravotec.dev.shuruis_raid_bosses.data.RaidData;
import net.bravotec.dev.shuruis_raid_bosses.entity.DimensionalTear;
import net.bravotec.dev.shuruis_raid_bosses.raid.RaidBossDef;
import net.bravotec.dev.shuruis_raid_bosses.raid.RaidManager;
import net.bravotec.dev.shuruis_raid_bosses.registry.ModEntities;
import net.bravotec.dev.shuruis_raid_bosses.util.Announcer;
import net.bravotec.dev.shuruis_raid_bosses.util.TextUtil;
import net.bravotec.shuruisutilities.npcregion.ModuleNpcRegion;
import net.bravotec.shuruisutilities.npcregion.NpcRegion;
import net.bravotec.shuruisutilities.npcregion.RegionSurfacePicker;

import org.slf4j.Logger;

/**
 * Owns every live Rift on the server: the open tears floating over their
 * regions, and the private fights those tears open.
 *
 * <h3>Scheduling</h3>
 * Each tick this asks every runnable Rift whether its roll-interval has elapsed.
 * A Rift that finds nowhere to put its tear simply tries again next roll rather
 * than queuing up.
 *
 * <h3>Where a tear appears</h3>
 * Eligible regions are those with boxes that match the Rift's region list. One
 * is picked; a position is then sought inside it with
 * {@link RegionSurfacePicker}, skipping regions whose dimension isn't loaded.
 */
public final class RiftManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Null before init() and after clear(); get() then returns null, so callers must check it.
     */
    private static RiftManager instance;

    /** Hard ceiling on simultaneous tears, so a pack of short-interval Rifts can't carpet the map. */
    private static final int MAX_OPEN_TEARS = 8;
    /** Regions to try per roll before giving up. */
    private static final int REGION_ATTEMPTS = 4;

    private final MinecraftServer server;
    /**
     * Keyed by the lower-cased Rift id. A missing entry means the Rift has not been armed yet, and
     * ticksUntilNext reports -1 for it.
     */
    private final Map<String, Long> nextTearAt = new HashMap<>();
    private final List<OpenTear> open = new ArrayList<>();
    private final List<RiftRun> runs = new ArrayList<>();

    /** A tear standing in the world. */
    public static final class OpenTear {
        public final String riftId;
        public final ResourceKey<Level> dimension;
        public final BlockPos pos;
        public final String regionName;
        public final UUID entityId;
        /** Game-time tick at which it shuts on its own. */
        public final long closesAt;
        /** Flipped on when a player steps in, so a second player can't claim the same tear. */
        private boolean claimed;

        OpenTear(String riftId, ResourceKey<Level> dimension, BlockPos pos, String regionName,
                 UUID entityId, long closesAt) {
            this.riftId = riftId;
            this.dimension = dimension;
            this.pos = pos;
            this.regionName = regionName;
            this.entityId = entityId;
            this.closesAt = closesAt;
        }
    }

    private RiftManager(MinecraftServer server) {
        this.server = server;
    }

    public static void init(MinecraftServer server) { instance = new RiftManager(server); }

    /** Wind down every run and tear and forget the instance. */
    public static void clear() {
        // Runs are ended and release their own slots before the slot table is cleared, so no run
        // keeps a cell past shutdown.
        if (instance != null) instance.closeEverything();
        instance = null;
        RiftArenaSlots.clear();
    }

    public static RiftManager get() { return instance; }

    public List<OpenTear> openTears() { return Collections.unmodifiableList(open); }
    public List<RiftRun> activeRuns() { return Collections.unmodifiableList(runs); }

    /** Per-tick driver. */
    public void tick() {
        // Runs and expiry are ticked before the key check, so fights and tears keep winding down
        // while locked.
        tickRuns();
        tickExpiry();
        // Locked: existing runs wind down, but nothing new opens.
        if (!KeyGate.unlocked()) return;
        tickSchedule();
    }

    private void tickRuns() {
        Iterator<RiftRun> it = runs.iterator();
        while (it.hasNext()) {
            RiftRun run = it.next();
            // True only for an ENDED run whose arena hold has run out.
            if (run.tick()) it.remove();
        }
    }

    private void tickExpiry() {
        long now = server.m_129783_().m_46467_();
        Iterator<OpenTear> it = open.iterator();
        while (it.hasNext()) {
            OpenTear tear = it.next();
            // Keep an unclaimed, unexpired tear while its entity exists or its chunk is unloaded.
            Entity entity = entityOf(tear);
            // Anything else is dropped: claimed, past closesAt, or in a loaded chunk with no
            // entity left. When the chunk is unloaded, a missing entity can't be told from one
            // that is only unloaded.
            if (!tear.claimed && now < tear.closesAt && (entity != null || !chunkLoaded(tear))) {
                continue;
            }
            if (entity != null) entity.m_146870_();
            it.remove();
        }
    }

    private void tickSchedule() {
        long now = server.m_129783_().m_46467_();
        RiftDefs defs = RiftDefs.get(server);
        for (RiftDef def : defs.runnable(server)) {
            // Ids that differ only in case share one schedule entry. forgetSchedule and
            // ticksUntilNext use the same key.
            String key = def.id.toLowerCase(Locale.ROOT);
            Long due = nextTearAt.get(key);
            if (due == null) {
                // First sighting: arm it rather than opening a tear at once.
                nextTearAt.put(key, now + def.rollIntervalTicks(server.m_129783_().m_213780_()));
                continue;
            }
            if (now < due) continue;
            // The Rift is re-armed before the cap and duplicate checks. A roll skipped for either
            // reason waits a full new interval rather than queuing.
            nextTearAt.put(key, now + def.rollIntervalTicks(server.m_129783_().m_213780_()));

            // The cap counts every open tear, from all Rifts.
            if (open.size() >= MAX_OPEN_TEARS) continue;
            // At most one open tear per Rift id, compared ignoring case.
            if (hasOpenTear(key)) continue;
            openTear(def);
        }
    }

    private boolean hasOpenTear(String riftId) {
        for (OpenTear tear : open) if (tear.riftId.equalsIgnoreCase(riftId)) return true;
        return false;
    }

    // ── Opening tears ────────────────────────────────────────────────────────

    /** Open one tear for {@code def} right now, ignoring its interval. Returns the tear, or null. */
    public OpenTear openTear(RiftDef def) {
        if (def == null) return null;
        List<NpcRegion> candidates = eligibleRegions(def);
        if (candidates.isEmpty()) {
            LOGGER.warn("[Rift] '{}' could not open: no NPC region matches its region list.", def.id);
            return null;
        }
        // Pick a starting candidate, then walk on until one yields ground.
        int start = server.m_129783_().m_213780_().m_188503_(candidates.size());
        // The walk wraps around the list. With 6 candidates and start 4 it tries 4, 5, 0, 1. With
        // 2 candidates it tries only those 2.
        for (int i = 0; i < Math.min(REGION_ATTEMPTS, candidates.size()); i++) {
            NpcRegion region = candidates.get((start + i) % candidates.size());
            ServerLevel level = levelFor(region.dim);
            // Regions whose dimension isn't loaded use up one attempt without spawning.
            if (level == null) continue;
            RegionSurfacePicker.Search search = RegionSurfacePicker.search(level, region, false);
            if (search.pos() == null) continue;
            OpenTear tear = spawnTear(def, level, region, search.pos());
            if (tear != null) return tear;
        }
        LOGGER.info("[Rift] '{}' found no usable spot in {} region(s) this roll.", def.id, candidates.size());
        return null;
    }

    private OpenTear spawnTear(RiftDef def, ServerLevel level, NpcRegion region, BlockPos pos) {
        DimensionalTear entity = ModEntities.DIMENSIONAL_TEAR.get().m_20615_(level);
        if (entity == null) return null;
        // The tear is centred on the block in x and z and given a random yaw in 0..360 degrees.
        entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                level.m_213780_().m_188501_() * 360f, 0f);
        entity.setRiftId(def.id);
        entity.m_6593_(TextUtil.color(def.label()));
        entity.m_20340_(true);
        // If the level refuses the entity, nothing is recorded and the caller moves on to the next
        // region. open only ever holds tears that entered the world.
        if (!level.m_7967_(entity)) return null;

        // The lifetime has a floor of 30 seconds, at 20 ticks per second. A setting of 10 gives
        // 600 ticks; a setting of 120 gives 2400.
        long closesAt = server.m_129783_().m_46467_() + Math.max(30, def.tearLifetimeSeconds) * 20L;
        OpenTear tear = new OpenTear(def.id, level.m_46472_(), pos, region.name,
                entity.m_20148_(), closesAt);
        open.add(tear);

        if (def.msgOpened != null && !def.msgOpened.isBlank()) {
            // A null Rift name becomes an empty string in {name}.
            Announcer.broadcast(server, def.msgOpened
                    .replace("{name}", def.name == null ? "" : def.name)
                    .replace("{region}", region.displayTitle()));
        }
        LOGGER.info("[Rift] '{}' opened a tear in region '{}' at {} ({}), closing in {}s.",
                def.id, region.name, pos, level.m_46472_().m_135782_(),
                Math.max(30, def.tearLifetimeSeconds));
        return tear;
    }

    /** Regions this Rift may open in, honouring its region list. */
    private List<NpcRegion> eligibleRegions(RiftDef def) {
        List<NpcRegion> out = new ArrayList<>();
        for (NpcRegion region : ModuleNpcRegion.getManager().all()) {
            // Regions without boxes are never candidates.
            if (region == null || region.boxes.isEmpty()) continue;
            if (!def.allowsRegion(region.name)) continue;
            out.add(region);
        }
        return out;
    }

    // ── Entering ─────────────────────────────────────────────────────────────

    /** Let a player step into a tear, opening the fight behind it. */
    public void tryEnter(ServerPlayer player, DimensionalTear entity) {
        if (player == null || entity == null) return;
        OpenTear tear = tearOf(entity.m_20148_());
        // An unknown or already-claimed tear is discarded on touch, so a stray entity does not
        // linger.
        if (tear == null || tear.claimed) {
            player.m_213846_(Component.m_237115_("rift.dmz_ragnarok.tear.closed"));
            entity.m_146870_();
            return;
        }
        RiftDef def = RiftDefs.get(server).getDef(tear.riftId);
        RaidBossDef raid = RiftDefs.resolveRaid(def, RaidData.get(server));
        // For a broken or locked tear the player is only told. The tear stays open and unclaimed.
        if (def == null || raid == null) {
            player.m_213846_(Component.m_237115_("rift.dmz_ragnarok.tear.broken"));
            return;
        }
        // Without the key, nobody is let in.
        if (!KeyGate.unlocked()) {
            player.m_213846_(Component.m_237115_("rift.dmz_ragnarok.tear.locked"));
            return;
        }
        RaidManager raids = RaidManager.get();
        // A player can be in only one fight at a time, across both raids and Rifts.
        if ((raids != null && raids.isInAnyRaid(player.m_20148_())) || runFor(player.m_20148_()) != null) {
            player.m_213846_(Component.m_237115_("rift.dmz_ragnarok.tear.already_fighting"));
            return;
        }
        // The tear is claimed and removed before the run is opened. If RiftRun.open returns null,
        // the tear is already gone.
        tear.claimed = true;
        entity.m_146870_();
        open.remove(tear);

        RiftRun run = RiftRun.open(server, def, raid, player);
        if (run == null) {
            player.m_213846_(Component.m_237115_("rift.dmz_ragnarok.tear.no_arena"));
            return;
        }
        runs.add(run);
        player.m_213846_(Component.m_237110_("rift.dmz_ragnarok.tear.entering",
                TextUtil.color(def.label())));
    }

    /** The live run this player owns, if any. */
    public RiftRun runFor(UUID playerId) {
        for (RiftRun run : runs) {
            // ENDED runs stay in runs during their arena hold but do not count here. Their owner
            // may enter another tear meanwhile.
            if (run.ownerId().equals(playerId) && run.state() != RiftRun.State.ENDED) return run;
        }
        return null;
    }

    // ── Admin ────────────────────────────────────────────────────────────────

    /** Close every open tear, leaving active fights alone. */
    public int closeAllTears() {
        int closed = 0;
        // Works on a copy, so removing from open mid-loop is allowed.
        for (OpenTear tear : new ArrayList<>(open)) {
            Entity entity = entityOf(tear);
            if (entity != null) entity.m_146870_();
            open.remove(tear);
            closed++;
        }
        return closed;
    }

    public int closeTearsOf(String riftId) {
        if (riftId == null) return 0;
        int closed = 0;
        for (OpenTear tear : new ArrayList<>(open)) {
            if (!tear.riftId.equalsIgnoreCase(riftId)) continue;
            Entity entity = entityOf(tear);
            if (entity != null) entity.m_146870_();
            open.remove(tear);
            closed++;
        }
        return closed;
    }

    /** Close all tears AND end all runs. */
    public int closeEverything() {
        int count = closeAllTears();
        // The returned count is tears closed plus runs ended. forceEnd releases each arena at
        // once, so clearing runs skips the hold.
        for (RiftRun run : new ArrayList<>(runs)) {
            run.forceEnd();
            count++;
        }
        runs.clear();
        return count;
    }

    /** Reset the schedule for one Rift. */
    public void forgetSchedule(String riftId) {
        if (riftId != null) nextTearAt.remove(riftId.toLowerCase(Locale.ROOT));
    }

    /** Ticks until the next roll for a Rift, or -1 if it has never been scheduled. */
    public long ticksUntilNext(String riftId) {
        if (riftId == null) return -1;
        Long due = nextTearAt.get(riftId.toLowerCase(Locale.ROOT));
        if (due == null) return -1;
        // An overdue roll reports 0; it fires on the next unlocked schedule tick.
        return Math.max(0, due - server.m_129783_().m_46467_());
    }

    // ── Internals ────────────────────────────────────────────────────────────

    private OpenTear tearOf(UUID entityId) {
        for (OpenTear tear : open) if (tear.entityId.equals(entityId)) return tear;
        return null;
    }

    private Entity entityOf(OpenTear tear) {
        ServerLevel level = server.m_129880_(tear.dimension);
        // Yields null when the tear's dimension isn't loaded.
        return level == null ? null : level.m_8791_(tear.entityId);
    }

    private boolean chunkLoaded(OpenTear tear) {
        ServerLevel level = server.m_129880_(tear.dimension);
        return level != null && level.m_46749_(tear.pos);
    }

    private ServerLevel levelFor(String dim) {
        ResourceLocation id = ResourceLocation.m_135820_(dim);
        if (id == null) return null;
        return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }
}
