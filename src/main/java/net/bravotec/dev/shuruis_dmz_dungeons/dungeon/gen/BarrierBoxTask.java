package net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.bravotec.dev.shuruis_dmz_dungeons.Shuruis_dmz_dungeons;

/**
 * Paints the boss floors' barrier box by time-slicing the work across server ticks.
 *
 * <p>The box is hollow: its four wall faces run from {@code minY} up to {@code ceilingY - 1}, and
 * the interior gets only the roof layer at {@code ceilingY - 1}. The volume is too large to write
 * in one tick, so writes are paced by a per-tick budget and done one chunk at a time, each chunk
 * only once it has warmed up (or after waiting too long, the slow way). Each finished chunk is
 * re-sent to the players tracking it.
 */
public final class BarrierBoxTask implements BudgetedBuildTask {

    /**
     * Write flag: {@code 16} only. No per-block client update and no neighbour shape updates; the
     * chunk is re-sent in full once it is finished, which is what draws the box.
     */
    private static final int WRITE_FLAG = 16;

    /**
     * Ticks a chunk may stay not ready before it is loaded anyway, counted by waiting.
     */
    private static final int MAX_WAIT_TICKS = 600;

    private static final BlockState BARRIER = Blocks.f_50375_.m_49966_();

    private final ServerLevel level;
    private final int floorNumber;
    private final BlockState barrier;
    private final int budget;
    private final Runnable onComplete;

    /**
     * The bounds are inclusive. Size 100 around x 0 gives xMin -50 and xMax 50, a 101-block span,
     * and yTop is ceilingY - 1.
     */
    private final int xMin, xMax, zMin, zMax, yMin, yTop;
    private final int cxMin, cxMax, czMin, czMax;
    private final int chunkCount;
    private int chunkIndex = 0;

    // Resume position inside the chunk currently being written.
    private List<BlockPos> current = new ArrayList<>();
    private int cursor = 0;
    private long forcedChunk = Long.MIN_VALUE;
    private boolean hasForced = false;
    private boolean hasCurrent = false;
    private boolean done = false;

    // Ticks spent waiting for the current chunk to warm up; reset for each chunk.
    private int waiting = 0;

    public BarrierBoxTask(ServerLevel level, int floorNumber, BlockPos centre, int size,
                          int minY, int ceilingY, int budget, Runnable onComplete) {
        this.level = level;
        this.floorNumber = floorNumber;
        this.barrier = BARRIER;
        this.budget = Math.max(1024, budget);
        this.onComplete = onComplete;

        // There is no -6 here. For an equal centre and size, while half - 6 is at least 16,
        // ArenaRestoreTask's disk ends 6 blocks inside these walls.
        int half = Math.max(1, size / 2);
        this.xMin = centre.m_123341_() - half;
        this.xMax = centre.m_123341_() + half;
        this.zMin = centre.m_123343_() - half;
        this.zMax = centre.m_123343_() + half;
        this.yMin = minY;
        // Wall tops and the roof share this layer. If ceilingY - 1 is below minY, walls get no
        // blocks but the interior roof is still written.
        this.yTop = ceilingY - 1;

        this.cxMin = xMin >> 4;
        this.cxMax = xMax >> 4;
        this.czMin = zMin >> 4;
        this.czMax = zMax >> 4;
        this.chunkCount = Math.max(1, (cxMax - cxMin + 1) * (czMax - czMin + 1));
    }

    @Override
    public float progress() {
        // chunkIndex advances once a chunk is begun, so this reads 1 while the last chunk is still
        // being written.
        return Math.min(1f, chunkIndex / (float) chunkCount);
    }

    @Override
    public boolean tick() {
        if (done) return true;
        int budgetLeft = budget;
        // Each block written costs one budget unit. Starting a chunk is not charged, so a tick can
        // begin a new chunk and keep writing.
        while (budgetLeft > 0) {
            if (cursor >= current.size()) {
                // Finishing the previous chunk before the next is begun keeps at most one chunk
                // recorded.
                finishCurrentChunk();
                if (chunkIndex >= chunkCount) { complete(); return true; }
                if (!beginChunk(chunkIndex)) return false; // still warming a chunk; resume next tick
                chunkIndex++;
                continue;
            }
            BlockPos pos = current.get(cursor++);
            try {
                // A failed write is skipped but still counts against the budget.
                level.m_7731_(pos, barrier, WRITE_FLAG);
            } catch (Throwable ignored) {
            }
            budgetLeft--;
        }
        return false;
    }

    /**
     * Ensure the next chunk is loaded, then enumerate it into {@link #current}.
     *
     * @return false while the chunk is still warming (caller should try again later)
     */
    private boolean beginChunk(int index) {
        int spanX = cxMax - cxMin + 1;
        // Chunks are visited in row-major order, x fastest. With spanX 6, index 7 is cxMin + 1,
        // czMin + 1.
        int cx = cxMin + (index % spanX);
        int cz = czMin + (index / spanX);

        if (!ChunkWarmup.ready(level, cx, cz)) {
            // waiting is reset only after a load, so each chunk gets its own 600-tick allowance.
            if (waiting++ < MAX_WAIT_TICKS) {
                ChunkWarmup.request(level, cx, cz);
                return false;                                                  // not yet; keep ticking
            }
            Shuruis_dmz_dungeons.LOGGER.warn(
                    "[Dungeon] floor {} chunk {},{} did not warm up in {} ticks; loading it the slow way",
                    floorNumber, cx, cz, MAX_WAIT_TICKS);
            // Fall through to loadChunk.
        }
        waiting = 0;
        loadChunk(index, cx, cz);
        return true;
    }

    private void loadChunk(int index, int cx, int cz) {
        current = new ArrayList<>();
        cursor = 0;

        int bx0 = Math.max(xMin, cx << 4), bx1 = Math.min(xMax, (cx << 4) + 15);
        int bz0 = Math.max(zMin, cz << 4), bz1 = Math.min(zMax, (cz << 4) + 15);
        if (bx0 > bx1 || bz0 > bz1) return;

        // Hollow perimeter only: the four wall faces plus the top. Every block of a wall from the
        // floor to the roof is written, because that IS the shell.
        for (int x = bx0; x <= bx1; x++) {
            for (int z = bz0; z <= bz1; z++) {
                // Corners match two faces but are listed once. With minY 0 and ceilingY 64, each
                // wall column lists 64 blocks, and an interior-only chunk lists 256 roof blocks.
                boolean ring = x == xMin || x == xMax || z == zMin || z == zMax;
                if (ring) {
                    for (int y = yMin; y <= yTop; y++) current.add(new BlockPos(x, y, z));
                } else {
                    current.add(new BlockPos(x, yTop, z)); // interior: roof layer only
                }
            }
        }
        if (current.isEmpty()) return;

        // Every listed chunk is recorded and later re-sent; only a chunk for which this call
        // returns true is released.
        forcedChunk = ChunkPos.m_45589_(cx, cz);
        hasCurrent = true;
        hasForced = level.m_8602_(cx, cz, true);
    }

    private void finishCurrentChunk() {
        if (hasCurrent) {
            int cx = ChunkPos.m_45592_(forcedChunk), cz = ChunkPos.m_45602_(forcedChunk);
            // Hand the finished chunk to every player tracking it.
            resendChunk(cx, cz);
            if (hasForced) {
                level.m_8602_(cx, cz, false);
                hasForced = false;
            }
            hasCurrent = false;
        }
    }

    private void complete() {
        done = true;
        // This is a no-op when tick has already finished the last chunk.
        finishCurrentChunk();
        if (onComplete != null) {
            // A completion that throws is logged and does not stop the task from finishing.
            try { onComplete.run(); } catch (Throwable t) {
                Shuruis_dmz_dungeons.LOGGER.warn("[{}] Floor {} barrier onComplete failed ({}).",
                        "dmz_ragnarok", floorNumber, t.toString());
            }
        }
        Shuruis_dmz_dungeons.LOGGER.info("[{}] Floor {} barrier box placed ({} to {} x {} to {}).",
                "dmz_ragnarok", floorNumber, xMin, xMax, zMin, zMax);
    }

    @Override
    public void abort() {
        // Releases the chunk without a re-send. Blocks already written stay, and done stays false.
        if (hasForced) {
            level.m_8602_(ChunkPos.m_45592_(forcedChunk), ChunkPos.m_45602_(forcedChunk), false);
            hasForced = false;
        }
    }

    // Hand a finished chunk to every player tracking it, in one packet. Wrapped broadly: the
    // full-column update is a cosmetic resend, never something a generation phase should fail on.
    private void resendChunk(int cx, int cz) {
        try {
            ServerChunkCache source = level.m_7726_();
            List<ServerPlayer> tracking = source.f_8325_.m_183262_(new ChunkPos(cx, cz), false);
            if (tracking == null || tracking.isEmpty()) return;
            LevelChunk chunk = level.m_6325_(cx, cz);
            ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(
                    chunk, source.m_7827_(), null, null);
            for (ServerPlayer p : tracking) p.f_8906_.m_9829_(packet);
        } catch (Throwable ignored) {
        }
    }
}
