package net.bravotec.shuruisutilities.compat.dmz;

import com.dragonminez.common.dragonball.DragonBallDefinitions;
import com.dragonminez.common.dragonball.DragonBallSetDefinition;
import com.dragonminez.common.init.block.custom.DragonBallBlock;
import com.dragonminez.server.events.DragonBallsHandler;
import com.dragonminez.server.world.data.DragonBallSavedData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.bravotec.shuruisutilities.shard.ShardConfig;
import net.bravotec.shuruisutilities.shard.ShardDimensions;
import net.bravotec.shuruisutilities.shard.ShardDragonBalls;
import net.bravotec.shuruisutilities.shard.ShardExecutor;
import net.bravotec.shuruisutilities.shard.ShardSync;
import net.bravotec.shuruisutilities.space.SurfaceSnap;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Keeps Dragon Ball positions the same across shards.
 *
 * <p>Each shard publishes the balls it commits in its hosted home dimensions to a shared table and mirrors the rows
 * other shards publish. See {@link net.bravotec.shuruisutilities.shard.ShardDragonBalls}.</p>
 *
 * <p>Only sets with a hosted home dimension, on a shard with ghost peers configured, that this shard has adopted are
 * managed; every other set is left to DMZ's own local scatter. The gate is {@code dragonBallAuthority}.</p>
 */
public final class DragonBallAuthority {
    private DragonBallAuthority() {}

    /**
     * timer is incremented before the compare, so work runs on every twentieth tick. Slow
     * housekeeping runs every 120 cycles, 2400 ticks, about two minutes at the 20 ticks per second
     * that bootFailed assumes.
     */
    private static final int INTERVAL_TICKS = 20;
    /** Thirty days, passed to the prune of old rows. */
    private static final long TOMBSTONE_TTL_MILLIS = 30L * 24L * 60L * 60L * 1000L;
    /** Heavy housekeeping only every this many cycles; the hot mirror loop runs every time. */
    private static final int SLOW_EVERY_CYCLES = 120;

    private static boolean ready = false;
    /** Join runs off-thread; until it finishes the system does nothing, so a slow db cannot stall the caller. */
    private static volatile boolean joining = false;
    private static long watermark = 0L;
    private static int timer = 0;
    private static int slowCounter = 0;
    private static int bootFailures = 0;
    private static int bootRetryTicks = 0;

    /** Last stable reported state (pos packed -> row). Only differences between this and the world become rows. */
    private static final Map<String, Map<Long, ShardDragonBalls.Row>> authActive = new HashMap<>();
    /** Packed positions of balls committed in this shard's world; one that disappears here is published as removed. */
    private static final Map<String, Set<Long>> mirroredHere = new HashMap<>();
    /** Player placed balls. Never published; dropped once they are gone from the saved data. */
    private static final Map<String, Set<Long>> playerPlaced = new HashMap<>();
    /** Mirrored balls waiting for their chunk to load or for a sky exposed surface in their column. */
    private static final Map<String, Map<Long, ShardDragonBalls.Row>> pendingPlacements = new HashMap<>();
    /** Mirrored removals whose column has not streamed in yet: set to position to dimension id. */
    private static final Map<String, Map<Long, String>> pendingRemovals = new HashMap<>();
    /** Sets this shard has adopted; only these are mirrored. */
    private static volatile Set<String> adoptedCache = new HashSet<>();

    public static boolean active() {
        try {
            // Any throw from the config or sync lookup counts as inactive, so every entry point
            // returns quietly.
            return ShardSync.active() && ShardConfig.get().dragonBallAuthority;
        } catch (Throwable t) {
            return false;
        }
    }

    /** True when ghost peers are configured. Without a twin, DMZ's local scatter is left alone. */
    private static boolean hasTwin() {
        List<String> peers = ShardConfig.get().ghostPeers;
        // A null list and an empty list both mean no twin.
        return peers != null && !peers.isEmpty();
    }

    private static ResourceKey<Level> dimKey(ResourceLocation id) {
        return ResourceKey.m_135785_(Registries.f_256858_, id);
    }

    /**
     * Sets that can be mirrored: there is a twin and at least one of the set's home dimensions is hosted here.
     */
    private static Set<String> managedSets() {
        Set<String> out = new HashSet<>();
        if (!hasTwin())
            return out;
        for (DragonBallSetDefinition def : DragonBallDefinitions.getBallSets()) {
            if (def == null)
                continue;
            for (ResourceLocation home : def.getValidDimensions()) {
                // One hosted home dimension is enough to manage the whole set.
                if (ShardDimensions.hosts(dimKey(home))) {
                    out.add(def.getId());
                    break;
                }
            }
        }
        return out;
    }

    /** The hosted home dimensions for a managed set. Any of these may be this shard's world to mirror. */
    private static List<ServerLevel> hostedHomeLevels(MinecraftServer server, DragonBallSetDefinition def) {
        List<ServerLevel> out = new ArrayList<>();
        for (ResourceLocation home : def.getValidDimensions()) {
            ResourceKey<Level> key = dimKey(home);
            if (!ShardDimensions.hosts(key))
                continue;
            ServerLevel level = server.m_129880_(key);
            // A hosted dimension whose level the server does not return is skipped.
            if (level != null)
                out.add(level);
        }
        return out;
    }

    public static void tick(MinecraftServer server) {
        if (server == null || !active())
            return;
        if (!ready) {
            // Not joined yet: wait out any back off, then start a join off the server thread.
            if (joining)
                return;
            if (bootRetryTicks > 0) {
                bootRetryTicks--;
                return;
            }
            if (!joining) {
                joining = true;
                // joining stays true after a successful join; from then on ready is the gate.
                ShardExecutor.submit(() -> join(server));
            }
            return;
        }
        if (++timer < INTERVAL_TICKS)
            return;
        timer = 0;

        // Copied because retainAll changes the set it is called on.
        Set<String> managed = new HashSet<>(managedSets());
        managed.retainAll(adoptedCache); // only sets this shard has adopted

        // The diff reads the world here, on the server thread. Every database call runs off it.
        List<ShardDragonBalls.Row> staged = managed.isEmpty() ? List.of() : computePublishDiff(server, managed);
        long now = System.currentTimeMillis();
        String self = ShardConfig.get().serverId;
        // slowCounter climbs from 1 to 120; the 120th cycle resets it and does the slow work.
        boolean slow = ++slowCounter >= SLOW_EVERY_CYCLES;
        if (slow)
            slowCounter = 0;

        // The stray sweep needs the world, so it runs here before the background work that follows.
        if (slow && !managed.isEmpty())
            deleteStraySweep(server, managed);

        ShardExecutor.submit(() -> {
            try {
                if (!staged.isEmpty()) {
                    try {
                        ShardDragonBalls.upsert(staged, now, self);
                    } catch (Throwable t) {
                        // Hand the rows back to the diff so a later cycle stages them again.
                        server.execute(() -> unstage(staged));
                        throw t;
                    }
                }
                // Polling runs even when no set is managed, so the watermark keeps advancing.
                ShardDragonBalls.Poll poll = ShardDragonBalls.pollSince(watermark, self);
                if (slow) {
                    // Between slow cycles adoptedCache changes only through join, runReconcile and
                    // noteAdopted.
                    adoptedCache = ShardDragonBalls.adoptedSets(self);
                    ShardDragonBalls.prune(TOMBSTONE_TTL_MILLIS);
                }
                // applyIncoming touches the world and the maps the tick uses, so it goes back to
                // the server thread.
                server.execute(() -> applyIncoming(server, poll));
            } catch (Throwable t) {
                LoggingHandler.sulog.warn("[shard] Dragon ball authority cycle failed: {}", t.toString());
            }
        });
    }

    // ---------------------------------------------------------------------------------------------------------
    // Join: adopt the existing rows from the table, then apply them before anything is published.
    // ---------------------------------------------------------------------------------------------------------

    private static void join(MinecraftServer server) {
        try {
            ShardDragonBalls.ensureSchema();
            String self = ShardConfig.get().serverId;
            // Every row and this shard's adopted sets.
            List<ShardDragonBalls.Row> all = ShardDragonBalls.readAll();
            Set<String> adopted = ShardDragonBalls.adoptedSets(self);
            // The watermark starts at the newest row timestamp read here.
            long maxAt = 0L;
            for (ShardDragonBalls.Row r : all)
                maxAt = Math.max(maxAt, r.updatedAt());
            long high = maxAt;
            // adoptedCache is set before applyBoot runs, so the first tick after ready already
            // filters by it.
            adoptedCache = adopted;
            // Apply on the server thread before coming online, so the tick cannot interleave with boot.
            server.execute(() -> applyBoot(server, all, adopted, high));
        } catch (Throwable t) {
            bootFailed("could not join the network", t);
        }
    }

    /**
     * Main thread only. Reconcile the world to the recorded rows, seed the diff base, THEN flip ready.
     *
     * <p>Every write below happens before {@code ready} becomes true, so the hot tick cannot interleave with boot. If
     * anything here throws, {@code ready} stays false and the whole boot retries, rather than coming online with a
     * failed reconcile.</p>
     */
    private static void applyBoot(MinecraftServer server, List<ShardDragonBalls.Row> all, Set<String> adopted,
            long high) {
        try {
            watermark = high;
            Set<String> managed = new HashSet<>(managedSets());
            managed.retainAll(adopted);

            // Rows apply in readAll order, so where one position has several rows, the last one
            // read decides both authActive and the world.
            for (ShardDragonBalls.Row r : all) {
                if (!managed.contains(r.set()))
                    continue;
                if (r.deleted()) {
                    authActive.computeIfAbsent(r.set(), k -> new HashMap<>()).remove(r.pos());
                    removeBall(server, r);
                } else {
                    authActive.computeIfAbsent(r.set(), k -> new HashMap<>()).put(r.pos(), r);
                    placeBall(server, r);
                }
            }

            ready = true;
            bootFailures = 0;
            bootRetryTicks = 0;
            LoggingHandler.sulog.info(
                    "[shard] Dragon ball authority joined; mirroring {} set(s), {} row(s) adopted.",
                    managed.size(), all.size());
        } catch (Throwable t) {
            bootFailed("boot apply failed", t);
        }
    }

    private static void bootFailed(String what, Throwable t) {
        bootFailures++;
        // Doubles from one second: failures 1, 2 and 3 wait 1, 2 and 4 seconds, and the seventh
        // would wait 64 and is capped at 60, which is 1200 ticks.
        int seconds = 1 << Math.min(6, bootFailures - 1);
        seconds = Math.min(60, seconds);
        bootRetryTicks = seconds * 20;
        // Clearing joining lets tick submit a fresh join once bootRetryTicks has counted down.
        joining = false;
        // The back off doubles up to a minute. Log the first three failures, then every tenth.
        if (bootFailures <= 3 || bootFailures % 10 == 0)
            LoggingHandler.sulog.error("[shard] Dragon ball authority {} (attempt {}); retrying in {}s",
                    what, bootFailures, seconds, t);
    }

    // ---------------------------------------------------------------------------------------------------------
    // Hot path: publish locally committed balls, then mirror whatever the database says changed.
    // ---------------------------------------------------------------------------------------------------------

    /**
     * Diff this shard's saved data report against the authority state. New local balls that are not player placed
     * are published, and balls committed here that are no longer reported are published as removed.
     */
    private static List<ShardDragonBalls.Row> computePublishDiff(MinecraftServer server, Set<String> managed) {
        List<ShardDragonBalls.Row> staged = new ArrayList<>();
        try {
            for (String set : managed) {
                DragonBallSetDefinition def = DragonBallDefinitions.getBallSet(set);
                if (def == null)
                    continue;
                Map<Long, ShardDragonBalls.Row> auth = authActive.computeIfAbsent(set, k -> new HashMap<>());
                Set<Long> mirrored = mirroredHere.computeIfAbsent(set, k -> new HashSet<>());
                Set<Long> placed = playerPlaced.computeIfAbsent(set, k -> new HashSet<>());

                // Positions are keyed by packed value only, so the same spot in two hosted home
                // levels collapses to one entry carrying the dimension read last.
                Map<Long, Integer> localStar = new HashMap<>();
                Map<Long, String> localDim = new HashMap<>();
                for (ServerLevel level : hostedHomeLevels(server, def)) {
                    String dim = level.m_46472_().m_135782_().toString();
                    Map<Integer, List<BlockPos>> active = DragonBallSavedData.get(level).getActiveBalls(set);
                    for (Map.Entry<Integer, List<BlockPos>> e : active.entrySet()) {
                        if (e.getValue() == null)
                            continue;
                        for (BlockPos p : e.getValue()) {
                            long packed = p.m_121878_();
                            localStar.put(packed, e.getKey());
                            localDim.put(packed, dim);
                        }
                    }
                }

                // Added: a local report not in the authority state and not player placed.
                for (Map.Entry<Long, Integer> e : localStar.entrySet()) {
                    long pos = e.getKey();
                    // Skipping positions already in auth is what keeps rows received from twins
                    // from being published back.
                    if (placed.contains(pos) || auth.containsKey(pos))
                        continue;
                    // updatedAt is 0 here; upsert receives the cycle's timestamp separately.
                    ShardDragonBalls.Row row = new ShardDragonBalls.Row(
                            set, pos, e.getValue(), localDim.get(pos), false, 0L);
                    staged.add(row);
                    // auth and mirrored are updated as soon as the row is staged, before the
                    // upsert runs on another thread.
                    auth.put(pos, row);
                    mirrored.add(pos);
                }

                // Removed: an authority ball this shard itself committed that it no longer sees.
                for (Long pos : new ArrayList<>(mirrored)) {
                    if (localStar.containsKey(pos))
                        continue;
                    mirrored.remove(pos);
                    ShardDragonBalls.Row old = auth.remove(pos);
                    // A removal row keeps the old star and dimension. With no auth entry, only
                    // mirrored is cleared and nothing is published.
                    if (old != null)
                        staged.add(new ShardDragonBalls.Row(
                                set, pos, old.star(), old.dim(), true, 0L));
                }

                // Prune local only flags for balls that are simply gone.
                for (Long pos : new ArrayList<>(placed)) {
                    // A player placed flag lives only while the saved data still reports that
                    // position.
                    if (!localStar.containsKey(pos))
                        placed.remove(pos);
                }
            }
        } catch (Throwable t) {
            // A throw ends the diff early, and the rows staged so far are still returned and
            // published.
            LoggingHandler.sulog.warn("[shard] Dragon ball authority publish diff failed: {}", t.toString());
        }
        return staged;
    }

    private static void applyIncoming(MinecraftServer server, ShardDragonBalls.Poll poll) {
        try {
            Set<String> managed = new HashSet<>(managedSets());
            managed.retainAll(adoptedCache); // only sets this shard has adopted

            for (ShardDragonBalls.Row r : poll.rows()) {
                if (!managed.contains(r.set()))
                    continue;
                Map<Long, ShardDragonBalls.Row> auth = authActive.computeIfAbsent(r.set(), k -> new HashMap<>());
                // (set, star, dim) names one ball: a row that moves it takes away the one that stood
                // for it here, so the star does not stand twice.
                for (ShardDragonBalls.Row old : new ArrayList<>(auth.values()))
                    if (old.star() == r.star() && old.dim().equals(r.dim()) && old.pos() != r.pos()) {
                        auth.remove(old.pos());
                        removeBall(server, old);
                    }
                if (r.deleted()) {
                    auth.remove(r.pos());
                    removeBall(server, r);
                } else {
                    auth.put(r.pos(), r);
                    placeBall(server, r);
                }
            }
            // The watermark moves past every polled row, including rows skipped because their set
            // is not managed or not adopted here, so those rows are never polled again. If a row
            // throws first, the watermark stays put and the whole poll repeats next cycle;
            // findExistingBall and the contains check in addToSavedData keep a repeat from
            // doubling a ball.
            watermark = poll.maxAt();
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Dragon ball authority apply failed: {}", t.toString());
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // Mirror a committed scatter or removal into this shard's world (server thread).
    // ---------------------------------------------------------------------------------------------------------

    /**
     * A chunk has just streamed in: commit any ball or removal that was waiting for it. Fires for every chunk, so
     * each pass is kept to cheap key checks.
     */
    public static void onChunkLoad(ServerLevel level, ChunkPos chunk) {
        if (!active() || !ready)
            return;
        try {
            String dim = level.m_46472_().m_135782_().toString();
            for (Map.Entry<String, Map<Long, ShardDragonBalls.Row>> setEntry : pendingPlacements.entrySet()) {
                Map<Long, ShardDragonBalls.Row> pend = setEntry.getValue();
                // Both loops walk copies because placeBall and commitBallBlock can put the same
                // row back into pend.
                for (Long pos : new ArrayList<>(pend.keySet())) {
                    BlockPos bp = BlockPos.m_122022_(pos);
                    // Shifting block x and z right by four gives the 16 wide column index; the
                    // arithmetic shift floors, so x=-1 maps to -1 and x=-17 to -2.
                    if (bp.m_123341_() >> 4 != chunk.f_45578_ || bp.m_123343_() >> 4 != chunk.f_45579_)
                        continue;
                    // A chunk of another dimension at the same x and z leaves the row waiting.
                    ShardDragonBalls.Row r = pend.get(pos);
                    if (r == null || !dim.equals(r.dim()))
                        continue;
                    pend.remove(pos);
                    placeBall(level.m_7654_(), r);
                }
            }
            for (Map.Entry<String, Map<Long, String>> setEntry : pendingRemovals.entrySet()) {
                String set = setEntry.getKey();
                Map<Long, String> pend = setEntry.getValue();
                for (Long pos : new ArrayList<>(pend.keySet())) {
                    BlockPos bp = BlockPos.m_122022_(pos);
                    if (bp.m_123341_() >> 4 != chunk.f_45578_ || bp.m_123343_() >> 4 != chunk.f_45579_
                            || !dim.equals(pend.get(pos)))
                        continue;
                    pend.remove(pos);
                    removeBlockNow(level, set, bp);
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.debug("[shard] Dragon ball authority chunk apply failed: {}", t.toString());
        }
    }

    /** A player placed a ball. Such balls are kept out of the publish diff. */
    public static void onPlayerPlaced(String set, BlockPos pos) {
        if (!active())
            return;
        // Keyed by packed position only, with no dimension.
        playerPlaced.computeIfAbsent(set, k -> new HashSet<>()).add(pos.m_121878_());
    }

    /**
     * Spawn a ball the authority decided on, if its dimension is hosted here. If the chunk has not streamed in yet,
     * park the record and let it be placed when the chunk loads.
     */
    private static void placeBall(MinecraftServer server, ShardDragonBalls.Row r) {
        ResourceLocation dimId = ResourceLocation.m_135820_(r.dim());
        if (dimId == null)
            return;
        ResourceKey<Level> key = dimKey(dimId);
        if (!ShardDimensions.hosts(key))
            return;
        ServerLevel level = server.m_129880_(key);
        if (level == null)
            return;

        BlockPos pos = BlockPos.m_122022_(r.pos());
        DragonBallSetDefinition def = DragonBallDefinitions.getBallSet(r.set());
        if (def == null)
            return;
        Block block = def.getBlockForStar(r.star());
        if (block == null)
            return;

        // Only this check parks a row. The earlier returns drop it outright: a bad id, a dimension
        // not hosted, a missing level, or an unknown set or star.
        if (!level.m_46749_(pos)) {
            pendingPlacements.computeIfAbsent(r.set(), k -> new HashMap<>()).put(r.pos(), r);
            return;
        }

        commitBallBlock(level, r, block);
    }

    /**
     * Put the ball in its column, and record it as mirrored so the tick does not publish it back. If the column has
     * no sky exposed surface, the record stays pending.
     */
    private static void commitBallBlock(ServerLevel level, ShardDragonBalls.Row r, Block block) {
        BlockPos recorded = BlockPos.m_122022_(r.pos());

        // If one is already standing near the recorded spot, this is a mirror of a ball we already have. Report that
        // one and do not touch the block.
        BlockPos existingBall = findExistingBall(level, r.set(), block, recorded, 2);
        if (existingBall != null) {
            // The found position, up to two blocks off the recorded one, is what gets recorded. On
            // this path no block is written and the radar is not synced.
            mirroredAt(r, existingBall);
            addToSavedData(level, r.set(), r.star(), existingBall);
            return;
        }

        // The recorded height comes from the twin's world, so snap to this column's sky exposed surface.
        BlockPos surface = SurfaceSnap.skyExposedSurface(level, recorded.m_123341_(), recorded.m_123343_());
        if (surface == null) {
            // Parked rows are retried from onChunkLoad, so a column without a sky exposed surface
            // waits until its chunk loads again.
            pendingPlacements.computeIfAbsent(r.set(), k -> new HashMap<>()).put(r.pos(), r);
            LoggingHandler.sulog.debug("[shard] Dragon ball authority left '{}' at x={} z={} pending: the column cannot see the sky here.",
                    r.set(), recorded.m_123341_(), recorded.m_123343_());
            return;
        }
        // Move down onto any balls stacked directly below the surface.
        surface = stepDownPastBalls(level, surface);

        BlockState existing = level.m_8055_(surface);
        while (existing.m_60734_() instanceof DragonBallBlock && !existing.m_60713_(block)) {
            surface = surface.m_7494_();
            existing = level.m_8055_(surface);
        }
        // When the climb ends on this star's ball, no block is written and that ball's position is
        // recorded under this row's star.
        if (!(existing.m_60734_() instanceof DragonBallBlock)) {
            level.m_7731_(surface, block.m_49966_(), 3);
        }
        // Recorded at the snapped surface, not at r.pos(), so the key here can differ from the
        // row's packed position.
        mirroredAt(r, surface);
        addToSavedData(level, r.set(), r.star(), surface);
        DragonBallsHandler.syncRadar(level);
    }

    /**
     * The mirrored ball stands at {@code at}, which may be off the row's position. The authority state names it there
     * too, so the publish diff does not send it back as a new local ball and a later row for its star finds it.
     */
    private static void mirroredAt(ShardDragonBalls.Row r, BlockPos at) {
        long packed = at.m_121878_();
        Map<Long, ShardDragonBalls.Row> auth = authActive.computeIfAbsent(r.set(), k -> new HashMap<>());
        auth.remove(r.pos());
        auth.put(packed, new ShardDragonBalls.Row(r.set(), packed, r.star(), r.dim(), false, r.updatedAt()));
        mirroredHere.computeIfAbsent(r.set(), k -> new HashSet<>()).add(packed);
    }

    /** Server thread. Undo the marks the diff made for rows that were not stored, so they are staged again. */
    private static void unstage(List<ShardDragonBalls.Row> staged) {
        for (ShardDragonBalls.Row r : staged) {
            Map<Long, ShardDragonBalls.Row> auth = authActive.computeIfAbsent(r.set(), k -> new HashMap<>());
            Set<Long> mirrored = mirroredHere.computeIfAbsent(r.set(), k -> new HashSet<>());
            if (r.deleted()) {
                if (!auth.containsKey(r.pos())) {
                    auth.put(r.pos(), new ShardDragonBalls.Row(r.set(), r.pos(), r.star(), r.dim(), false, 0L));
                    mirrored.add(r.pos());
                }
            } else if (auth.get(r.pos()) == r) {
                auth.remove(r.pos());
                mirrored.remove(r.pos());
            }
        }
    }

    /**
     * Is one of this set's balls already standing within {@code radius} blocks above or below the recorded spot?
     * Checks the spot itself first, then above before below at each distance.
     */
    private static BlockPos findExistingBall(ServerLevel level, String set, Block block,
            BlockPos center, int radius) {
        for (int dy = 0; dy <= radius; dy++) {
            // With radius 2 the order is offsets 0, +1, -1, +2, -2, five spots in all; unloaded
            // ones are skipped.
            for (int sign : (dy == 0) ? new int[]{0} : new int[]{1, -1}) {
                BlockPos p = center.m_7918_(0, dy * sign, 0);
                if (!level.m_46749_(p))
                    continue;
                BlockState st = level.m_8055_(p);
                if (st.m_60713_(block) && st.m_60734_() instanceof DragonBallBlock ball
                        && set.equals(ball.getBallSetId()))
                    return p;
            }
        }
        return null;
    }

    private static BlockPos stepDownPastBalls(ServerLevel level, BlockPos surface) {
        BlockPos p = surface;
        int guard = 0;
        // At most eight steps down. The result is the snapped surface or the lowest ball of a
        // stack directly under it.
        while (guard++ < 8) {
            BlockPos below = p.m_7495_();
            if (!(level.m_8055_(below).m_60734_() instanceof DragonBallBlock))
                break;
            p = below;
        }
        return p;
    }

    private static void removeBall(MinecraftServer server, ShardDragonBalls.Row r) {
        ResourceLocation dimId = ResourceLocation.m_135820_(r.dim());
        if (dimId == null)
            return;
        ResourceKey<Level> key = dimKey(dimId);
        if (!ShardDimensions.hosts(key))
            return;
        ServerLevel level = server.m_129880_(key);
        if (level == null)
            return;

        BlockPos pos = BlockPos.m_122022_(r.pos());
        // Dropping the position from mirroredHere first keeps the next publish diff from treating
        // the vanished ball as something this shard removed and publishing it again.
        mirroredHere.computeIfAbsent(r.set(), k -> new HashSet<>()).remove(r.pos());
        Map<Long, ShardDragonBalls.Row> parked = pendingPlacements.get(r.set());
        ShardDragonBalls.Row waiting = parked == null ? null : parked.get(r.pos());
        if (waiting != null && r.dim().equals(waiting.dim()))
            parked.remove(r.pos());

        // The column may not be loaded here. Drop it from saved data now and queue the block for when it appears,
        // exactly as placements are queued.
        if (!level.m_46749_(pos)) {
            // Saved data is cleared now, while the block stays until onChunkLoad removes it.
            pendingRemovals.computeIfAbsent(r.set(), k -> new HashMap<>()).put(r.pos(), r.dim());
            removeFromSavedData(level, r.set(), pos);
            return;
        }

        removeBlockNow(level, r.set(), pos);
    }

    private static void removeBlockNow(ServerLevel level, String set, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // Only a ball of this set is cleared from the world; the saved data entry is unregistered
        // either way.
        if (state.m_60734_() instanceof DragonBallBlock ball && set.equals(ball.getBallSetId()))
            level.m_7471_(pos, false);
        DragonBallsHandler.unregisterConsumedDragonBalls(level, List.of(pos), set);
    }

    /**
     * Record the position in the set's active list for that star, if the list exists and does not hold it yet.
     */
    private static void addToSavedData(ServerLevel level, String set, int star, BlockPos pos) {
        try {
            DragonBallSavedData data = DragonBallSavedData.get(level);
            List<BlockPos> list = data.getActiveBalls(set).get(star);
            // A star with no list in the saved data goes unrecorded, and a position already listed
            // is not added twice.
            if (list == null || list.contains(pos))
                return;
            list.add(pos);
            data.m_77762_();
        } catch (Throwable t) {
            LoggingHandler.sulog.debug("[shard] Dragon ball authority could not update saved data: {}", t.toString());
        }
    }

    private static void removeFromSavedData(ServerLevel level, String set, BlockPos pos) {
        try {
            DragonBallsHandler.unregisterConsumedDragonBalls(level, List.of(pos), set);
        } catch (Throwable t) {
            LoggingHandler.sulog.debug("[shard] Dragon ball authority could not clear saved data: {}", t.toString());
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // Once-off reconcile for ball state already seeded differently on each shard.
    // ---------------------------------------------------------------------------------------------------------

    /**
     * Collapse divergent ball state into one shape for every managed set. Runs only when
     * {@code dragonBallReconcile} is set.
     *
     * <p>The database step marks each managed set adopted and claims its scatter. The world step then wipes every
     * set from every level that is not a hosted home of a managed set, wipes a managed set's home on first adopt or
     * before its scatter, and scatters once where this shard won the claim; the twins mirror that scatter.</p>
     */
    public static void runReconcile(MinecraftServer server) {
        if (server == null || !active() || !ShardConfig.get().dragonBallReconcile)
            return;
        String self = ShardConfig.get().serverId;
        LoggingHandler.sulog.warn("[shard] Dragon ball reconcile requested on '{}'. Collapsing divergent ball state.", self);

        ShardExecutor.submit(() -> {
            try {
                ShardDragonBalls.ensureSchema();
                // Adopt each set and claim its scatter before touching the world.
                Map<String, Boolean> firstAdopt = new HashMap<>();
                Map<String, Boolean> wonScatter = new HashMap<>();
                for (String set : managedSets()) {
                    // markAdopted's result becomes the first adopt flag and
                    // claimReconcileScatter's the election.
                    firstAdopt.put(set, ShardDragonBalls.markAdopted(set, self));
                    // Only the shard that wins this claim scatters the set.
                    wonScatter.put(set, ShardDragonBalls.claimReconcileScatter(set, self));
                }
                // Refreshed before the world step, so the next tick already mirrors the newly
                // adopted sets.
                adoptedCache = ShardDragonBalls.adoptedSets(self);
                // The world steps run on the server thread.
                server.execute(() -> reconcileWorld(server, firstAdopt, wonScatter));
            } catch (Throwable t) {
                LoggingHandler.sulog.error("[shard] Dragon ball reconcile database step failed: {}", t.toString());
            }
        });
    }

    private static void reconcileWorld(MinecraftServer server,
            Map<String, Boolean> firstAdopt, Map<String, Boolean> wonScatter) {
        try {
            // Unlike the tick, not filtered by adoption; runReconcile has just called markAdopted
            // for each of these sets.
            Set<String> managed = managedSets();

            // CLEANUP pass, for EVERY set: wipe it from every level except this shard's hosted homes of a managed set.
            for (DragonBallSetDefinition def : DragonBallDefinitions.getBallSets()) {
                if (def == null)
                    continue;
                String set = def.getId();

                Set<String> homeHosted = new HashSet<>();
                for (ResourceLocation home : def.getValidDimensions())
                    if (ShardDimensions.hosts(dimKey(home)))
                        homeHosted.add(home.toString());

                boolean twinManaged = managed.contains(set);
                // Every level that is not a hosted home of the set, and every level at all when
                // the set is not managed, loses its records with the first spawn flag set to true.
                for (ServerLevel level : server.m_129785_()) {
                    if (level == null)
                        continue;
                    String dim = level.m_46472_().m_135782_().toString();
                    // Keep this shard's own hosted home of a managed set; every other level is wiped of the set.
                    boolean isLegitTwinHome = twinManaged && homeHosted.contains(dim);
                    if (isLegitTwinHome)
                        continue;
                    int removed = wipeSetFromLevel(level, set, /*markSpawned=*/true);
                    if (removed > 0)
                        LoggingHandler.sulog.warn(
                                "[shard] Reconcile cleanup: removed {} stray '{}' ball record(s) from {} (not that set's hosted home).",
                                removed, set, dim);
                }
            }

            // SCATTER pass, for managed sets only: wipe the home on first adopt or before a scatter, and scatter once
            // if this shard won the claim. Its twin mirrors that scatter.
            for (String set : managed) {
                DragonBallSetDefinition def = DragonBallDefinitions.getBallSet(set);
                if (def == null)
                    continue;
                // Boolean.TRUE.equals treats a missing entry as false.
                boolean adoptedNow = Boolean.TRUE.equals(firstAdopt.get(set));
                boolean elected = Boolean.TRUE.equals(wonScatter.get(set));
                for (ServerLevel level : hostedHomeLevels(server, def)) {
                    // First time we became authority, or about to scatter: forget whatever this shard thought it had
                    // seeded. A set adopted earlier (by the one-shot rescatter on this boot) would otherwise stand twice.
                    if (adoptedNow || elected) {
                        int removed = wipeSetFromLevel(level, set, /*markSpawned=*/!elected);
                        LoggingHandler.sulog.warn("[shard] Reconcile reset: cleared {} '{}' ball(s) from {}.",
                                removed, set, level.m_46472_().m_135782_());
                    }
                    if (elected) {
                        // After any wipe of the set, authActive no longer holds its positions, so
                        // the next computePublishDiff stages every fresh ball as new; that is the
                        // scatter the twins mirror. This runs once per hosted home level, so a set
                        // with two hosted homes here is scattered in each.
                        DragonBallsHandler.scatterDragonBalls(level, set);
                        LoggingHandler.sulog.warn(
                                "[shard] Reconcile reset: this shard is the elected scatterer for '{}'; scattered one fresh set in {}. The other twin(s) will mirror it.",
                                set, level.m_46472_().m_135782_());
                    }
                }
            }

            LoggingHandler.sulog.warn(
                    "[shard] Dragon ball reconcile complete. You may set dragonBallReconcile back to false; adoption is remembered so mirroring continues.");
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Dragon ball reconcile world step failed: {}", t.toString());
        }
    }

    /**
     * Remove every {@code set} ball tracked in this world's saved data (and its block, if still standing), clear the
     * pending records, set the first spawn flag to {@code markSpawned} and forget the set's authority state. Returns
     * the number of ball records cleared.
     */
    private static int wipeSetFromLevel(ServerLevel level, String set, boolean markSpawned) {
        int removed = 0;
        try {
            DragonBallSavedData data = DragonBallSavedData.get(level);
            Map<Integer, List<BlockPos>> active = data.getActiveBalls(set);
            for (List<BlockPos> list : active.values()) {
                if (list == null)
                    continue;
                // Walks a copy, then clears the list.
                for (BlockPos pos : new ArrayList<>(list)) {
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60734_() instanceof DragonBallBlock ball && set.equals(ball.getBallSetId()))
                        level.m_7471_(pos, false);
                    // Counts every record, whether or not a block still stood there.
                    removed++;
                }
                list.clear();
            }
            // These pending lists belong to the saved data; pendingPlacements and pendingRemovals
            // are left as they are.
            Map<Integer, List<BlockPos>> pending = data.getPendingBalls(set);
            for (List<BlockPos> list : pending.values())
                if (list != null) {
                    removed += list.size();
                    list.clear();
                }
            data.setFirstSpawnComplete(set, markSpawned);
            data.m_77762_();
            // authActive and mirroredHere are cleared for the whole set, not per level, so wiping
            // one level forgets the authority state for every level.
            authActive.remove(set);
            mirroredHere.remove(set);
        } catch (Throwable t) {
            LoggingHandler.sulog.debug("[shard] Reconcile could not wipe '{}' from {}: {}",
                    set, level.m_46472_().m_135782_(), t.toString());
        }
        return removed;
    }

    /** Remove tracked balls in loaded chunks that this shard did not commit as part of the mirrored set. */
    private static void deleteStraySweep(MinecraftServer server, Set<String> managed) {
        try {
            for (String set : managed) {
                DragonBallSetDefinition def = DragonBallDefinitions.getBallSet(set);
                if (def == null)
                    continue;
                Set<Long> held = mirroredHere.computeIfAbsent(set, k -> new HashSet<>());
                Set<Long> placed = playerPlaced.computeIfAbsent(set, k -> new HashSet<>());
                for (ServerLevel level : hostedHomeLevels(server, def)) {
                    DragonBallSavedData data = DragonBallSavedData.get(level);
                    Map<Integer, List<BlockPos>> active = data.getActiveBalls(set);
                    List<BlockPos> strays = new ArrayList<>();
                    for (List<BlockPos> list : active.values()) {
                        if (list == null)
                            continue;
                        for (BlockPos pos : list) {
                            // A player placed ball never enters mirroredHere, so a loaded one is
                            // removed here too and its flag dropped. Positions in unloaded chunks
                            // wait for a later sweep.
                            if (!held.contains(pos.m_121878_()) && level.m_46749_(pos))
                                strays.add(pos);
                        }
                    }
                    // Removal happens after the walk, so the saved data lists are not changed
                    // while they are being iterated.
                    for (BlockPos pos : strays) {
                        removeBlockNow(level, set, pos);
                        placed.remove(pos.m_121878_());
                        LoggingHandler.sulog.info(
                                "[shard] Dragon ball delete sweep: removed a stray '{}' ball at {} in {} (not the single authoritative set).",
                                set, pos, level.m_46472_().m_135782_());
                    }
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Dragon ball delete sweep failed: {}", t.toString());
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // One shot recovery for a duplicate scatter each map host already settled on its own.
    // ---------------------------------------------------------------------------------------------------------

    /**
     * Wipe the given sets from this host's hosted home levels, then scatter once for the sets this host is elected
     * for. The other hosts wipe only and mirror the fresh scatter. Does not check {@code dragonBallAuthority}.
     *
     * @param wipeSets   sets whose local scatter this host tears down
     * @param electedSets the subset this host scatters once after wiping. The rest wipe only.
     */
    public static void oneShotWipeAndScatter(MinecraftServer server, Set<String> wipeSets, Set<String> electedSets) {
        try {
            for (DragonBallSetDefinition def : DragonBallDefinitions.getBallSets()) {
                if (def == null || !wipeSets.contains(def.getId()))
                    continue;
                String set = def.getId();
                List<ServerLevel> homes = hostedHomeLevels(server, def);
                if (homes.isEmpty())
                    continue;
                boolean elected = electedSets.contains(set);
                for (ServerLevel level : homes) {
                    // Always passes true for the first spawn flag, elected or not, unlike the
                    // scatter pass in reconcileWorld.
                    int removed = wipeSetFromLevel(level, set, /*markSpawned=*/true);
                    LoggingHandler.sulog.warn(
                            "[shard] One shot rescatter: wiped {} '{}' ball(s) from {}.", removed, set, level.m_46472_().m_135782_());
                    if (elected) {
                        DragonBallsHandler.scatterDragonBalls(level, set);
                        LoggingHandler.sulog.warn(
                                "[shard] One shot rescatter: elected scatterer for '{}'; placed one fresh set in {}. Other host(s) mirror it.",
                                set, level.m_46472_().m_135782_());
                    }
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] One shot rescatter world step failed: {}", t.toString());
        }
    }

    /** Add sets to the adopted cache right away instead of waiting for the next refresh. */
    public static void noteAdopted(Set<String> sets) {
        if (sets == null || sets.isEmpty())
            return;
        // Copy, add, then swap the reference, so threads reading the volatile field never see a
        // half updated set.
        Set<String> merged = new HashSet<>(adoptedCache);
        merged.addAll(sets);
        adoptedCache = merged;
    }
}
