package net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.registries.ForgeRegistries;
import net.bravotec.dev.shuruis_dmz_dungeons.Shuruis_dmz_dungeons;
import net.bravotec.dev.shuruis_dmz_dungeons.block.AdvancedSpawnerBlock;
import net.bravotec.dev.shuruis_dmz_dungeons.block.AdvancedSpawnerBlockEntity;
import net.bravotec.dev.shuruis_dmz_dungeons.block.SpawnerConfig;
import net.bravotec.dev.shuruis_dmz_dungeons.block.SpawnerPreset;
import net.bravotec.dev.shuruis_dmz_dungeons.registry.ModBlocks;

/**
 * Replaces the floor block beneath each enemy marker of a floor's {@link GridPlacement}s with an
 * advanced spawner disguised as that floor block.
 * <p>
 * Markers are processed one room group per step, within a per-tick budget. A group waits for its
 * marker chunks to warm up (bounded), then its chunks are force-loaded, the spawners are placed,
 * the changed chunks are resent to tracking players and the forced chunks are released.
 * <p>
 * Each spawner's config comes from a {@link SpawnerPreset} picked deterministically per marker
 * position; its disguise is the id of the floor block it replaces.
 */
public final class SpawnerConversionTask implements BudgetedBuildTask {

    /** Send to clients, skip neighbour shape updates. */
    private static final int WRITE_FLAG = 18;
    private static final long PRESET_SALT = 0x535041574E455253L;

    /** Indices into the array returned by {@link #respawnFloor}. */
    public static final int R_REMOVED = 0, R_PLACED = 1, R_SKIPPED = 2, R_MARKERS = 3;

    private final ServerLevel level;
    private final int floorNumber;
    private final List<SpawnerPreset> presets;
    private final int budget;
    private final Runnable onComplete;
    private final int interiorXMin, interiorXMax, interiorZMin, interiorZMax, interiorYMin, interiorYMax;

    /** Marker positions, one group per room having markers. */
    private final List<List<BlockPos>> groups = new ArrayList<>();
    /**
     * Index of the next group to process. It is never decreased.
     */
    private int cursor = 0;
    private boolean done = false;

    /** Consecutive ticks a room group's marker chunks have not yet warmed up. */
    private int waiting;
    private static final int MAX_WAIT_TICKS = 600;

    private int markersSeen = 0;
    private int spawnersPlaced = 0;
    private int skippedFloating = 0;
    private int skippedExisting = 0;

    /** Passable blocks required above a spawner floor block. */
    private static final int MOB_HEADROOM = 2;

    public SpawnerConversionTask(ServerLevel level, int floorNumber, BlockPos origin, DungeonRoomLayout layout,
                                 int floorSize, List<SpawnerPreset> presets, int budget,
                                 Runnable onComplete) {
        this.level = level;
        this.floorNumber = floorNumber;
        this.presets = presets;
        // The budget never drops below 256. For example, a requested budget of 10 becomes 256.
        this.budget = Math.max(256, budget);
        this.onComplete = onComplete;

        // For example, floorSize 32 gives half 16, so the interior runs from origin-15 to
        // origin+15 (31 columns). floorSize 0 or 1 gives half 1, so the interior is just the
        // origin column.
        int half = Math.max(1, floorSize / 2);
        this.interiorXMin = origin.m_123341_() - half + 1;
        this.interiorXMax = origin.m_123341_() + half - 1;
        this.interiorZMin = origin.m_123343_() - half + 1;
        this.interiorZMax = origin.m_123343_() + half - 1;
        this.interiorYMin = level.m_141937_();
        this.interiorYMax = level.m_151558_() - 2;

        for (GridPlacement p : layout.placements) {
            if (!p.enemyMarkers.isEmpty()) {
                groups.add(new ArrayList<>(p.enemyMarkers));
            }
        }
    }

    @Override
    public float progress() {
        // With no groups the total is 1 and progress stays 0. In that case tick completes on its
        // first call.
        int total = Math.max(1, groups.size());
        return Math.min(1.0f, (float) cursor / total);
    }

    @Override
    public boolean tick() {
        if (done) {
            return true;
        }
        int budgetLeft = budget;
        while (budgetLeft > 0) {
            if (cursor >= groups.size()) {
                complete();
                return true;
            }
            List<BlockPos> group = groups.get(cursor);
            // The tick ends early here without touching the cursor, and the same group is checked
            // again next tick.
            if (!groupChunksReady(group)) {
                return false;
            }
            // The cursor moves on before the group is processed, so a group that throws is not
            // retried on the next tick.
            cursor++;
            // A whole group is always processed even when it costs more than the budget left, so
            // one tick can run past the budget by up to one group. Each group costs at least 1, so
            // the loop always ends.
            budgetLeft -= Math.max(1, processGroup(group));
        }
        return false;
    }

    /**
     * Whether every marker chunk in this room group has warmed up. Chunks that are not ready are
     * requested and the group is retried on a later tick; after {@link #MAX_WAIT_TICKS} ticks the
     * group proceeds anyway and its chunks are force-loaded during processing.
     */
    private boolean groupChunksReady(List<BlockPos> markers) {
        boolean allReady = true;
        Set<Long> seen = new HashSet<>();
        for (BlockPos m : markers) {
            int cx = m.m_123341_() >> 4;
            int cz = m.m_123343_() >> 4;
            // Several markers can share a chunk. The set makes sure each chunk is checked and
            // requested only once per call.
            if (!seen.add(ChunkPos.m_45589_(cx, cz))) {
                continue;
            }
            if (!ChunkWarmup.ready(level, cx, cz)) {
                ChunkWarmup.request(level, cx, cz);
                allReady = false;
            }
        }
        if (allReady) {
            waiting = 0;
            return true;
        }
        // waiting is 0 to 599 on the first 600 not-ready calls, which all return false. The 601st
        // call proceeds, and waiting is reset so the next group starts from zero.
        if (waiting++ < MAX_WAIT_TICKS) {
            return false; // retried on the next tick
        }
        Shuruis_dmz_dungeons.LOGGER.warn("[Dungeon] floor {} spawner marker chunks did not warm up in {} ticks; "
                + "loading them the slow way", floorNumber, MAX_WAIT_TICKS);
        waiting = 0;
        return true;
    }

    /** Converts one room's markers, all chunks force-loaded; returns how many were handled. */
    private int processGroup(List<BlockPos> markers) {
        List<Long> forced = forceChunks(level, markers);
        Set<Long> touched = new HashSet<>();
        try {
            for (BlockPos marker : markers) {
                markersSeen++;
                BlockPos floorPos = marker.m_7495_(); // marker sits one above the floor block
                if (!insideBarrier(floorPos)) {
                    // Markers projecting outside the floor's interior are skipped, never placed.
                    continue;
                }
                BlockState floorState = level.m_8055_(floorPos);
                // A spawner already here counts as skippedExisting. Markers outside the barrier
                // are counted in markersSeen but in neither skip counter.
                if (floorState.m_60734_() instanceof AdvancedSpawnerBlock) {
                    skippedExisting++;
                    continue;
                }
                if (!isReplaceableFloor(level, floorState, floorPos)) {
                    skippedFloating++;
                    continue;
                }
                if (placeConfiguredSpawner(level, marker, floorPos, floorState, presets, touched)) {
                    spawnersPlaced++;
                }
            }
        } finally {
            // This runs even if a marker throws. Touched chunks are resent while they are still
            // force-loaded, and only then released.
            resendAndRelease(level, touched, forced);
        }
        return markers.size();
    }

    /** The interior barrier bounds (markers must project strictly inside these). */
    private boolean insideBarrier(BlockPos pos) {
        return pos.m_123341_() >= interiorXMin && pos.m_123341_() <= interiorXMax
                && pos.m_123343_() >= interiorZMin && pos.m_123343_() <= interiorZMax
                && pos.m_123342_() >= interiorYMin && pos.m_123342_() <= interiorYMax;
    }

    private void complete() {
        done = true;
        if (onComplete != null) {
            // done is already true, so a re-entrant tick returns at once. A failing callback is
            // only logged, and the summary below is still written.
            try {
                onComplete.run();
            } catch (Throwable t) {
                Shuruis_dmz_dungeons.LOGGER.warn("[{}] Floor {} spawner onComplete failed ({}).",
                        "dmz_ragnarok", floorNumber, t.toString());
            }
        }
        Shuruis_dmz_dungeons.LOGGER.info("[{}] Floor {} spawner placement: {} marker(s) across {} room(s); "
                        + "placed {} disguised spawner(s), skipped {} floating marker(s) and {} already placed.",
                "dmz_ragnarok", floorNumber, markersSeen, groups.size(), spawnersPlaced,
                skippedFloating, skippedExisting);
    }

    @Override
    public void abort() {
        // No incremental state to leave inconsistent; each marker was handled atomically.
    }

    // ------------------------------------------------------------------ public one-shots

    /**
     * Teardown + rebuild for one floor in a single call: each existing advanced spawner beneath a
     * marker is restored to its stored disguise block, then a new spawner is placed where the
     * floor allows it.
     *
     * @return {@code [removed, placed, skipped, markers]}
     */
    public static int[] respawnFloor(ServerLevel level, BlockPos origin, DungeonRoomLayout layout,
                                     int floorSize, List<SpawnerPreset> presets) {
        int half = Math.max(1, floorSize / 2);
        int xMin = origin.m_123341_() - half + 1, xMax = origin.m_123341_() + half - 1;
        int zMin = origin.m_123343_() - half + 1, zMax = origin.m_123343_() + half - 1;
        int yMin = level.m_141937_(), yMax = level.m_151558_() - 2;

        int removed = 0, placed = 0, skipped = 0, markers = 0;
        // With no presets, respawnFloor still tears down existing spawners, then counts every
        // marker as skipped.
        boolean canPlace = presets != null && !presets.isEmpty();

        // Force-load each room's marker chunks for the duration, then resend what changed.
        for (GridPlacement p : layout.placements) {
            if (p.enemyMarkers.isEmpty()) {
                continue;
            }
            List<Long> forced = forceChunks(level, p.enemyMarkers);
            Set<Long> touched = new HashSet<>();
            try {
            for (BlockPos marker : p.enemyMarkers) {
                markers++;
                BlockPos floorPos = marker.m_7495_();
                boolean inside = floorPos.m_123341_() >= xMin && floorPos.m_123341_() <= xMax
                        && floorPos.m_123343_() >= zMin && floorPos.m_123343_() <= zMax
                        && floorPos.m_123342_() >= yMin && floorPos.m_123342_() <= yMax;
                if (!inside) {
                    skipped++;
                    continue;
                }
                BlockState cur = level.m_8055_(floorPos);
                if (cur.m_60734_() instanceof AdvancedSpawnerBlock) {
                    // Tear down the existing spawner by restoring its stored disguise block.
                    BlockState restore = null;
                    // If the block entity is missing or has another type, restore stays null and
                    // the spawner is left in place.
                    if (level.m_7702_(floorPos) instanceof AdvancedSpawnerBlockEntity be) {
                        restore = resolveDisguise(be.getConfig().disguise);
                    }
                    if (restore == null) {
                        skipped++;
                        continue; // cannot recover a usable block; leave it rather than punch air
                    }
                    level.m_7731_(floorPos.m_7949_(), restore, WRITE_FLAG);
                    touched.add(ChunkPos.m_45589_(floorPos.m_123341_() >> 4, floorPos.m_123343_() >> 4));
                    // The checks and the new disguise below use the restored block, so a rebuilt
                    // spawner keeps the disguise it had before.
                    cur = restore;
                    removed++;
                }
                // Each marker ends as exactly one of placed or skipped, so markers == placed +
                // skipped. removed can overlap with both.
                if (!canPlace || !isReplaceableFloor(level, cur, floorPos)) {
                    skipped++;
                    continue;
                }
                if (placeConfiguredSpawner(level, marker, floorPos, cur, presets, touched)) {
                    placed++;
                } else {
                    skipped++;
                }
            }
            } finally {
                resendAndRelease(level, touched, forced);
            }
        }

        // Order matches R_REMOVED, R_PLACED, R_SKIPPED, R_MARKERS.
        return new int[]{removed, placed, skipped, markers};
    }

    /**
     * Restores each advanced spawner beneath the given markers to its stored disguise block,
     * without placing new ones.
     *
     * @return the number of spawners removed
     */
    public static int teardownMarkers(ServerLevel level, BlockPos origin, int floorSize, List<BlockPos> markers) {
        // Returns before any chunk is forced.
        if (markers == null || markers.isEmpty()) {
            return 0;
        }
        int half = Math.max(1, floorSize / 2);
        int xMin = origin.m_123341_() - half + 1, xMax = origin.m_123341_() + half - 1;
        int zMin = origin.m_123343_() - half + 1, zMax = origin.m_123343_() + half - 1;
        int yMin = level.m_141937_(), yMax = level.m_151558_() - 2;

        int removed = 0;
        List<Long> forced = forceChunks(level, markers);
        Set<Long> touched = new HashSet<>();
        try {
            for (BlockPos marker : markers) {
                BlockPos floorPos = marker.m_7495_();
                boolean inside = floorPos.m_123341_() >= xMin && floorPos.m_123341_() <= xMax
                        && floorPos.m_123343_() >= zMin && floorPos.m_123343_() <= zMax
                        && floorPos.m_123342_() >= yMin && floorPos.m_123342_() <= yMax;
                if (!inside || !(level.m_8055_(floorPos).m_60734_() instanceof AdvancedSpawnerBlock)) {
                    continue;
                }
                BlockState restore = null;
                if (level.m_7702_(floorPos) instanceof AdvancedSpawnerBlockEntity be) {
                    restore = resolveDisguise(be.getConfig().disguise);
                }
                if (restore == null) {
                    continue; // cannot recover a usable block; leave it rather than punch air
                }
                level.m_7731_(floorPos.m_7949_(), restore, WRITE_FLAG);
                touched.add(ChunkPos.m_45589_(floorPos.m_123341_() >> 4, floorPos.m_123343_() >> 4));
                removed++;
            }
        } finally {
            resendAndRelease(level, touched, forced);
        }
        return removed;
    }

    /** Shared placement: picks a preset for the marker, writes the spawner state, then applies the
     *  config to its block entity. Returns whether a spawner was placed. */
    private static boolean placeConfiguredSpawner(ServerLevel level, BlockPos marker, BlockPos floorPos,
                                                  BlockState floorState, List<SpawnerPreset> presets,
                                                  Set<Long> touched) {
        // The seed comes only from the marker's packed position. The same marker therefore always
        // gets the same preset from the same preset list, in this task and in respawnFloor alike.
        RandomSource rng = RandomSource.m_216335_(marker.m_121878_() ^ PRESET_SALT);
        SpawnerPreset preset = SpawnerPreset.weightedPick(presets, rng);
        if (preset == null || preset.config == null) {
            return false;
        }
        // The edits below are made on the config loaded from the tag, not on preset.config itself.
        SpawnerConfig cfg = SpawnerConfig.load(preset.config.save(new CompoundTag()));
        cfg.enabled = true; // generated spawners start enabled
        // When the floor block has no registry key, the disguise is blank. resolveDisguise then
        // returns null for it, so teardown leaves that spawner in place.
        cfg.disguise = disguiseId(floorState);
        try {
            BlockState spawner = ModBlocks.ADVANCED_SPAWNER.get().m_49966_();
            level.m_7731_(floorPos.m_7949_(), spawner, WRITE_FLAG);
            // Fetch the block entity back after the write to apply the config.
            if (level.m_7702_(floorPos) instanceof AdvancedSpawnerBlockEntity be) {
                be.applyGeneratedConfig(cfg);
            }
            // The chunk is recorded only after the write succeeds, so a failed placement triggers
            // no resend.
            touched.add(ChunkPos.m_45589_(floorPos.m_123341_() >> 4, floorPos.m_123343_() >> 4));
            return true;
        } catch (Throwable ignored) {
            // Leave the spot unconverted rather than abort the pass.
            return false;
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Whether the floor block can host a spawner with passable headroom above it. */
    private static boolean isReplaceableFloor(ServerLevel level, BlockState state, BlockPos pos) {
        // Air, blocks holding a fluid and existing spawners can never become spawners.
        if (state.m_60795_() || !state.m_60819_().m_76178_() || state.m_60734_() instanceof AdvancedSpawnerBlock) {
            return false;
        }
        if (!state.m_60838_(level, pos)) {
            return false;
        }
        BlockPos.MutableBlockPos cell = pos.m_122032_();
        // Checks the MOB_HEADROOM cells directly above pos, one at a time.
        for (int i = 0; i < MOB_HEADROOM; i++) {
            cell.m_122184_(0, 1, 0);
            if (!isPassable(level, cell)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isPassable(ServerLevel level, BlockPos pos) {
        BlockState s = level.m_8055_(pos);
        // A spawner above counts as blocked, even though it is hidden as another block.
        if (s.m_60734_() instanceof AdvancedSpawnerBlock) {
            return false;
        }
        // Passable means the block has an empty collision shape at this position.
        return s.m_60812_(level, pos).m_83281_();
    }

    private static String disguiseId(BlockState state) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        // A block with no registry key yields a blank id.
        return id == null ? "" : id.toString();
    }

    /** The stored disguise's block state, or {@code null} when the id is blank, unparsable,
     *  unknown or air. */
    private static BlockState resolveDisguise(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        ResourceLocation loc = ResourceLocation.m_135820_(id);
        if (loc == null) {
            return null;
        }
        Block b = ForgeRegistries.BLOCKS.getValue(loc);
        // Air is rejected, so a restore can never leave a hole in the floor.
        if (b == null || b == Blocks.f_50016_) {
            return null;
        }
        return b.m_49966_();
    }

    /** Force-loads the chunks covering the given world positions. Returns the chunks actually
     *  forced so the caller can release exactly those. */
    private static List<Long> forceChunks(ServerLevel level, List<BlockPos> markers) {
        // Chunk keys are deduplicated, so markers sharing a chunk force it only once.
        Set<Long> chunks = new HashSet<>();
        for (BlockPos m : markers) {
            chunks.add(ChunkPos.m_45589_(m.m_123341_() >> 4, m.m_123343_() >> 4));
        }
        List<Long> forced = new ArrayList<>();
        for (long key : chunks) {
            int cx = ChunkPos.m_45592_(key), cz = ChunkPos.m_45602_(key);
            // Only chunks whose force call returned true are released later. Chunks the call did
            // not report as forced are left as they were.
            if (level.m_8602_(cx, cz, true)) {
                forced.add(key);
            }
        }
        return forced;
    }

    /** Resends touched chunks to tracking clients, then releases the forced chunks. */
    private static void resendAndRelease(ServerLevel level, Set<Long> touched, List<Long> forced) {
        // Resends happen before the release so each chunk is still held while its packet is built.
        for (long key : touched) {
            resendChunk(level, ChunkPos.m_45592_(key), ChunkPos.m_45602_(key));
        }
        for (long key : forced) {
            level.m_8602_(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key), false);
        }
    }

    /**
     * Re-pushes a chunk to every player tracking it, so changed blocks are shown without the
     * chunk having to be reloaded.
     */
    private static void resendChunk(ServerLevel level, int cx, int cz) {
        try {
            ServerChunkCache source = level.m_7726_();
            List<ServerPlayer> tracking = source.f_8325_.m_183262_(new ChunkPos(cx, cz), false);
            // If no player tracks the chunk, no chunk is fetched and no packet is built.
            if (tracking == null || tracking.isEmpty()) {
                return;
            }
            LevelChunk chunk = level.m_6325_(cx, cz);
            ClientboundLevelChunkWithLightPacket packet =
                    new ClientboundLevelChunkWithLightPacket(
                            chunk, source.m_7827_(), null, null);
            // One packet instance is shared by all tracking players.
            for (ServerPlayer p : tracking) {
                p.f_8906_.m_9829_(packet);
            }
        } catch (Throwable ignored) {
            // Best-effort visual refresh.
        }
    }
}
