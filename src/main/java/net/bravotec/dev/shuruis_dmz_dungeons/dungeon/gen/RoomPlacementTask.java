package net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.bravotec.dev.shuruis_dmz_dungeons.Shuruis_dmz_dungeons;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen.pipeline.CellJigsawGenerator;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen.pipeline.ThemeTemplateCache;

/**
 * Resumable executor for a floor's room layer. Each grid placement is assembled
 * into jigsaw pieces by CellJigsawGenerator from its theme pool, then written
 * piece by piece within a per-tick budget, with keepJigsaws=false, inside a
 * write clip that stops just inside the world floor and ceiling. A cell's chunks
 * are warmed and force-loaded before its first write, and re-sent to tracking
 * players once the cell is done. The layout is marked placed when every cell has
 * been handled, and the connectivity audit runs last.
 */
public final class RoomPlacementTask implements BudgetedBuildTask {

    private final MinecraftServer server;
    private final ServerLevel level;
    private final int floorNumber;
    private final BlockPos origin;
    private final DungeonRoomLayout layout;
    private final DungeonPalette palette;
    private final int budget;
    private final Runnable onComplete;

    private final StructureManager structureManager;
    private final ChunkGenerator chunkGenerator;
    private final CellJigsawGenerator.PoolResolver resolver;

    /** Next grid placement index to load. */
    private int placementIndex = 0;
    private boolean done = false;
    /** Box every piece write is clipped to. */
    private final BoundingBox writeClip;
    /** Blocks above the world floor that the write clip leaves out. */
    private static final int WORLD_FLOOR_SEAL = 1;
    /** Horizontal half-span of the write clip around the origin. */
    private static final int CLIP_SPAN = 50000;

    /** Boxes of every piece assembled so far this floor, handed to the assembler. */
    private final java.util.List<net.minecraft.world.level.levelgen.structure.BoundingBox> floorPlaced = new java.util.ArrayList<>();

    // ---- Active grid cell, worked one piece at a time. ----
    private boolean cellActive = false;
    private Deque<PoolElementStructurePiece> pending = new ArrayDeque<>();
    private BlockPos cellPivot = BlockPos.f_121853_;
    private RandomSource cellRandom = RandomSource.m_216335_(0L);
    private int cellPieceCount = 0;
    private int piecesThisCell = 0;
    private int piecesFailedThisCell = 0;
    /** Chunks touched by any placement, used to re-send affected chunks. */
    private final Set<Long> touchedChunks = new HashSet<>();

    private final Set<Long> forcedChunks = new HashSet<>();
    private int cellMinCx, cellMaxCx, cellMinCz, cellMaxCz;
    private boolean cellForced;
    private int waiting = 0;
    private static final int MAX_WAIT_TICKS = 600;

    // ---- Status counters. ----
    private int roomsAttempted = 0;
    private int roomsWritten = 0;
    private int roomsFailed = 0;
    private long piecesPlaced = 0;
    private long blocksApprox = 0;

    public RoomPlacementTask(MinecraftServer server,
                             ServerLevel level,
                             int floorNumber,
                             BlockPos origin,
                             DungeonRoomLayout layout,
                             DungeonPalette palette,
                             int budget,
                             Runnable onComplete) {
        this.server = server;
        this.level = level;
        this.floorNumber = floorNumber;
        this.origin = origin;
        this.layout = layout;
        this.palette = palette;
        this.budget = Math.max(1024, budget);
        this.onComplete = onComplete;

        this.structureManager = level.m_215010_();
        this.chunkGenerator = level.m_7726_().m_8481_();
        // Child pools are resolved with the same palette as the start pool.
        this.resolver = id -> ThemeTemplateCache.childPool(server, level, palette, id);

        // X/Z span CLIP_SPAN either way of the origin; Y stays just inside the
        // world floor and ceiling.
        this.writeClip = new BoundingBox(origin.m_123341_() - CLIP_SPAN, level.m_141937_() + WORLD_FLOOR_SEAL,
                origin.m_123343_() - CLIP_SPAN, origin.m_123341_() + CLIP_SPAN, level.m_151558_() - 1,
                origin.m_123343_() + CLIP_SPAN);
    }

    public BlockPos origin() { return origin; }

    public boolean isDone() { return done; }

    @Override
    public float progress() {
        int total = Math.max(1, layout.placements.size());
        float within = cellPieceCount > 0 ? (float) piecesThisCell / (float) cellPieceCount : 0f;
        // placementIndex is already past the active cell, so the cells finished are one fewer.
        int cellsDone = Math.max(0, placementIndex - 1);
        return Math.min(1f, (cellsDone + within) / (float) total);
    }

    @Override
    public boolean tick() {
        if (done) {
            return true;
        }

        int budgetLeft = budget;
        while (budgetLeft > 0) {
            // A cell that fails to load leaves the deque empty, so the loop moves on to the next
            // placement in the same tick without spending budget.
            if (pending.isEmpty()) {
                finishCurrentCell();
                if (placementIndex >= layout.placements.size()) {
                    complete();
                    return true;
                }
                loadCell(placementIndex);
                placementIndex++;
                continue;
            }
            // Force-loading happens once per cell, just before its first piece. While chunks are
            // still warming the tick returns with the deque intact.
            if (!cellForced) {
                // The cell starts only once all of its chunks are warm; they are
                // then force-loaded until the cell is finished.
                if (!ensureCellChunks()) {
                    return false;
                }
                forceLoadCell();
                cellForced = true;
            }
            PoolElementStructurePiece piece = pending.pollFirst();
            // A piece costs its box volume. A 16x8x16 box costs 2048, more than the minimum
            // budget, so at least one piece is written per tick.
            budgetLeft -= placePiece(piece);
        }
        return false;
    }

    /**
     * Resolve the cell's start pool, assemble its pieces into the working deque
     * and record the chunk range they span.
     */
    private void loadCell(int index) {
        GridPlacement placement = layout.placements.get(index);
        roomsAttempted++;
        pending = new ArrayDeque<>();
        cellActive = false;
        cellPieceCount = 0;
        piecesThisCell = 0;
        piecesFailedThisCell = 0;

        StructureTemplatePool startPool = ThemeTemplateCache.pool(server, level, palette, placement.roomType);
        if (startPool == null) {
            roomsFailed++;
            Shuruis_dmz_dungeons.LOGGER.error(
                    "[{}] Floor {} cell {}/{} has no usable pool '{}' (theme {}); it is a gap in world.",
                    "dmz_ragnarok", floorNumber, index + 1, layout.placements.size(),
                    placement.roomType, palette == null ? "?" : palette.theme);
            return;
        }

        BlockPos cellMin = GridModel.cellMinCorner(origin, placement.gx, placement.gy, placement.gz);
        // The cell seed depends only on the layout seed and the cell's coordinates, so the same
        // layout always gives each cell the same seed.
        long seed = layout.seed ^ (GridModel.cellKey(placement.gx, placement.gy, placement.gz) * 0x9E3779B97F4A7C15L);
        List<PoolElementStructurePiece> pieces = CellJigsawGenerator.assemble(level, resolver, startPool, cellMin,
                placement.rotation, seed, floorPlaced);
        // Later cells of this floor see these boxes.
        for (PoolElementStructurePiece piece : pieces) floorPlaced.add(piece.m_73547_());
        if (pieces.isEmpty()) {
            roomsFailed++;
            Shuruis_dmz_dungeons.LOGGER.error(
                    "[{}] Floor {} cell {}/{} pool '{}' assembled zero pieces; it is a gap in world.",
                    "dmz_ragnarok", floorNumber, index + 1, layout.placements.size(), placement.roomType);
            return;
        }

        cellActive = true;
        cellPieceCount = pieces.size();
        // Every piece in the cell shares the first piece's pivot and one random seeded from the
        // cell seed.
        cellPivot = pieces.get(0).m_72646_();
        cellRandom = RandomSource.m_216335_(seed);
        pending.addAll(pieces);
        computeCellChunks(pieces);
    }

    /** Place one piece inside the write clip; returns its box volume as the
     *  budget cost. */
    private int placePiece(PoolElementStructurePiece piece) {
        BoundingBox box = piece.m_73547_();
        boolean failed = false;
        try {
            // The final false is the keepJigsaws argument.
            piece.m_226509_(level, structureManager, chunkGenerator, cellRandom, writeClip, cellPivot, false);
        } catch (Throwable t) {
            // A single bad piece (e.g. a malformed shipped template) must not
            // abort the floor; skip it and keep building.
            Shuruis_dmz_dungeons.LOGGER.warn("[{}] Floor {} skipped a bad piece ({}).",
                    "dmz_ragnarok", floorNumber, t.toString());
            failed = true;
        }
        // Record chunk coverage + piece placed
        for (int cx = box.m_162395_() >> 4; cx <= (box.m_162399_() >> 4); cx++) {
            for (int cz = box.m_162398_() >> 4; cz <= (box.m_162401_() >> 4); cz++) {
                touchedChunks.add(ChunkPos.m_45589_(cx, cz));
            }
        }
        if (failed) {
            piecesFailedThisCell++;
        } else {
            piecesPlaced++;
        }
        piecesThisCell++;
        long vol = (long) box.m_71056_() * box.m_71057_() * box.m_71058_();
        blocksApprox += vol;
        // Clamped to [1, Integer.MAX_VALUE] so a flat or huge box still costs something and never
        // wraps negative.
        return (int) Math.max(1, Math.min(vol, Integer.MAX_VALUE));
    }

    /** Re-send chunks touched by the current cell so clients get the blocks,
     *  and release the cell's forced chunks. */
    private void finishCurrentCell() {
        if (cellActive) {
            // A cell counts as written once any piece was attempted and none was skipped
            // after an error; otherwise it counts as failed.
            if (piecesFailedThisCell > 0) {
                roomsFailed++;
            } else if (piecesThisCell > 0) {
                roomsWritten++;
            }
            for (long key : touchedChunks) {
                resendChunk(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key));
            }
        }
        // Cleared per cell, so each resend covers only the finished cell's chunks.
        touchedChunks.clear();
        releaseForcedChunks();
        cellActive = false;
        cellForced = false;
    }

    // ---- Chunk warmup and force-loading for the active cell. ----

    private void computeCellChunks(List<PoolElementStructurePiece> pieces) {
        int minCx = Integer.MAX_VALUE, minCz = Integer.MAX_VALUE;
        int maxCx = Integer.MIN_VALUE, maxCz = Integer.MIN_VALUE;
        for (PoolElementStructurePiece piece : pieces) {
            BoundingBox box = piece.m_73547_();
            minCx = Math.min(minCx, box.m_162395_() >> 4);
            maxCx = Math.max(maxCx, box.m_162399_() >> 4);
            minCz = Math.min(minCz, box.m_162398_() >> 4);
            maxCz = Math.max(maxCz, box.m_162401_() >> 4);
        }
        this.cellMinCx = minCx;
        this.cellMaxCx = maxCx;
        this.cellMinCz = minCz;
        this.cellMaxCz = maxCz;
    }

    private boolean ensureCellChunks() {
        // An empty range (min above max) needs no warmup.
        if (cellMinCx > cellMaxCx) return true;

        boolean allReady = true;
        for (int cx = cellMinCx; cx <= cellMaxCx; cx++) {
            for (int cz = cellMinCz; cz <= cellMaxCz; cz++) {
                if (!ChunkWarmup.ready(level, cx, cz)) {
                    // Not warm yet; ask for it again.
                    ChunkWarmup.request(level, cx, cz);
                    allReady = false;
                }
            }
        }

        if (allReady) {
            waiting = 0;
            return true;
        }

        // Up to MAX_WAIT_TICKS ticks of waiting, shared by the whole cell.
        if (waiting++ < MAX_WAIT_TICKS) return false;

        // Waited too long; go on and let the writes load the chunks.
        Shuruis_dmz_dungeons.LOGGER.warn(
                "[Dungeon] floor {} cell chunks {},{}..{},{} did not warm up in {} ticks; loading them the slow way",
                floorNumber, cellMinCx, cellMinCz, cellMaxCx, cellMaxCz, MAX_WAIT_TICKS
        );
        waiting = 0;
        return true;
    }

    private void forceLoadCell() {
        if (cellMinCx > cellMaxCx) return;
        for (int cx = cellMinCx; cx <= cellMaxCx; cx++) {
            for (int cz = cellMinCz; cz <= cellMaxCz; cz++) {
                // Only chunks the force call accepted are recorded, so release undoes exactly
                // those.
                if (level.m_8602_(cx, cz, true)) {
                    forcedChunks.add(ChunkPos.m_45589_(cx, cz));
                }
            }
        }
    }

    private void releaseForcedChunks() {
        for (long key : forcedChunks) {
            level.m_8602_(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key), false);
        }
        forcedChunks.clear();
    }

    private void complete() {
        done = true;
        finishCurrentCell();

        // Set even when cells failed; failures show up only in the counts logged below.
        layout.placed = true;

        if (onComplete != null) {
            try {
                onComplete.run();
            } catch (Throwable t) {
                Shuruis_dmz_dungeons.LOGGER.warn("[{}] Floor {} room onComplete failed ({}).",
                        "dmz_ragnarok", floorNumber, t.toString());
            }
        }

        int fallback = palette == null ? 0 : ThemeTemplateCache.fallbackPaletteEntries(palette);
        Shuruis_dmz_dungeons.LOGGER.info(
                "[{}] Floor {} room layer placed via jigsaw pipeline: {} cells attempted, {} written, {} failed; "
                        + "{} pieces placed (~{} block volume). Theme '{}' had {} unresolved palette entr(y/ies) "
                        + "stamped magenta_wool.",
                "dmz_ragnarok", floorNumber, roomsAttempted, roomsWritten, roomsFailed,
                piecesPlaced, blocksApprox, palette == null ? "?" : palette.theme, fallback);
        if (roomsFailed > 0 || fallback > 0) {
            Shuruis_dmz_dungeons.LOGGER.warn(
                    "[{}] Floor {} finished with gaps: {} cell(s) failed to assemble or write and {} unresolved palette "
                            + "entr(y/ies). See the errors above naming the pool or the unresolved block id.",
                    "dmz_ragnarok", floorNumber, roomsFailed, fallback);
        }
        // Runs after the callback and the summary logs.
        ConnectivityAudit.auditWorld(level, layout.placements, origin, layout.style);
    }

    @Override
    public void abort() {
        // Releases forced chunks without resending them or marking the layout placed.
        releaseForcedChunks();
    }

    /** Send the full chunk to the players tracking it. */
    private void resendChunk(int cx, int cz) {
        try {
            ServerChunkCache source = level.m_7726_();
            @SuppressWarnings("deprecation")
            List<ServerPlayer> tracking = source.f_8325_.m_183262_(new ChunkPos(cx, cz), false);
            if (tracking == null || tracking.isEmpty()) {
                return;
            }
            LevelChunk chunk = level.m_6325_(cx, cz);
            ClientboundLevelChunkWithLightPacket packet =
                    new ClientboundLevelChunkWithLightPacket(chunk, source.m_7827_(), null, null);
            for (ServerPlayer p : tracking) {
                p.f_8906_.m_9829_(packet);
            }
        } catch (Throwable ignored) {
            // Best-effort: a failed resend never breaks placement.
        }
    }
}
