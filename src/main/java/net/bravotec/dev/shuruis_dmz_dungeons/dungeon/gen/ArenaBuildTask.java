/*
 * Walks every chunk under a square around the origin, one chunk per 4096 units of budget, and
 * makes each one ready before moving on. It waits for the chunk to warm up, force-loads it, and on
 * the following step re-sends it to tracking players and releases it. The forcedChunk/hasForced
 * pair carries one chunk from beginChunk to finishCurrentChunk, so this task holds at most one
 * forced chunk at a time.
 */
package net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.bravotec.dev.shuruis_dmz_dungeons.Shuruis_dmz_dungeons;

/**
 * Prepares a boss floor's arena from the dimension's own terrain, time-sliced across server ticks:
 * every chunk covering the arena square is warmed up, force-loaded while it is its turn, and then
 * re-sent to the players tracking it. No blocks are written.
 */
public final class ArenaBuildTask implements BudgetedBuildTask {

    // Budget charged for each chunk handled.
    private static final int CHUNK_COST = 4096;

    /**
     * Number of tick calls a single chunk may wait for warm-up before it is loaded anyway.
     */
    private static final int MAX_WAIT_TICKS = 600;

    private final ServerLevel level;
    private final int floorNumber;
    private final int budget;
    private final Runnable onComplete;

    private final int centreX, centreZ;
    private final int radius;
    private final int xMin, xMax, zMin, zMax;
    private final int cxMin, cxMax, czMin, czMax;
    private int chunkIndex = 0;
    private final int chunkCount;

    private long forcedChunk = Long.MIN_VALUE;
    private boolean hasForced = false;
    private boolean done = false;

    // Ticks spent waiting for the current chunk to warm up.
    private int waiting = 0;

    public ArenaBuildTask(ServerLevel level, int floorNumber, BlockPos origin, int size, String theme,
                          int budget, Runnable onComplete) {
        this.level = level;
        this.floorNumber = floorNumber;
        // The budget is floored at 1024, so every tick begins at least one chunk. A budget of
        // 10000 runs the loop at 10000, 5904 and 1808, which begins three chunks.
        this.budget = Math.max(1024, budget);
        this.onComplete = onComplete;
        this.centreX = origin.m_123341_();
        this.centreZ = origin.m_123343_();

        int half = Math.max(1, size / 2);
        // A size of 100 gives half 50 and radius 44. A size of 20 gives 10 - 6 = 4, which is
        // raised to 16.
        this.radius = Math.max(16, half - 6);
        this.xMin = centreX - radius;
        this.xMax = centreX + radius;
        this.zMin = centreZ - radius;
        this.zMax = centreZ + radius;
        // An arithmetic shift floors negative coordinates too: -44 >> 4 is -3 and 44 >> 4 is 2.
        this.cxMin = xMin >> 4;
        this.cxMax = xMax >> 4;
        this.czMin = zMin >> 4;
        this.czMax = zMax >> 4;
        // With centre 0 and radius 44, chunks -3..2 on each axis give 6 * 6 = 36.
        this.chunkCount = Math.max(1, (cxMax - cxMin + 1) * (czMax - czMin + 1));
    }

    @Override
    public float progress() {
        return Math.min(1f, chunkIndex / (float) chunkCount);
    }

    @Override
    public boolean tick() {
        if (done) return true;
        for (int budgetLeft = budget; budgetLeft > 0; budgetLeft -= CHUNK_COST) {
            // This releases the chunk begun in the previous iteration or tick before a new one is
            // forced.
            finishCurrentChunk();
            if (chunkIndex >= chunkCount) { complete(); return true; }
            // chunkIndex is not advanced, so the same chunk is retried next tick. No chunk stays
            // forced meanwhile, because finishCurrentChunk has already run.
            if (!beginChunk(chunkIndex)) return false; // still warming the chunk; resume next tick
            chunkIndex++;
        }
        return false;
    }

    private boolean beginChunk(int index) {
        int spanX = cxMax - cxMin + 1;
        // Chunks are visited in row-major order, x fastest. With spanX 6, index 7 gives cxMin + 1
        // and czMin + 1.
        int cx = cxMin + (index % spanX);
        int cz = czMin + (index / spanX);
        if (!ChunkWarmup.ready(level, cx, cz)) {
            // The post-increment allows 600 waiting checks. The 601st check logs a warning and
            // loads the chunk anyway.
            if (waiting++ < MAX_WAIT_TICKS) {
                ChunkWarmup.request(level, cx, cz);
                return false;
            }
            Shuruis_dmz_dungeons.LOGGER.warn(
                    "[Dungeon] floor {} arena chunk {},{} did not warm up in {} ticks; loading it the slow way",
                    floorNumber, cx, cz, MAX_WAIT_TICKS);
        }
        // Resetting here gives the next chunk its own full wait.
        waiting = 0;
        loadChunk(index, cx, cz);
        return true;
    }

    private void loadChunk(int index, int cx, int cz) {
        int bx0 = Math.max(xMin, cx << 4), bx1 = Math.min(xMax, (cx << 4) + 15);
        int bz0 = Math.max(zMin, cz << 4), bz1 = Math.min(zMax, (cz << 4) + 15);
        if (bx0 > bx1 || bz0 > bz1) return;
        // Only when this call returns true is the chunk recorded for re-sending and release.
        if (level.m_8602_(cx, cz, true)) {
            forcedChunk = ChunkPos.m_45589_(cx, cz);
            hasForced = true;
        }
    }

    private void finishCurrentChunk() {
        if (hasForced) {
            // This unpacks the x and z coordinates from the packed long stored in loadChunk.
            int cx = ChunkPos.m_45592_(forcedChunk), cz = ChunkPos.m_45602_(forcedChunk);
            resendChunk(cx, cz);
            // The resend happens before release, while the chunk is still forced.
            level.m_8602_(cx, cz, false);
            hasForced = false;
        }
    }

    private void complete() {
        // Set first so any later tick returns true at once.
        done = true;
        finishCurrentChunk();
        if (onComplete != null) {
            // A failing callback is logged, and completion and the ready log still go ahead.
            try { onComplete.run(); } catch (Throwable t) {
                Shuruis_dmz_dungeons.LOGGER.warn("[{}] Floor {} arena onComplete failed ({}).",
                        "dmz_ragnarok", floorNumber, t.toString());
            }
        }
        Shuruis_dmz_dungeons.LOGGER.info("[{}] Floor {} boss arena ready: the dimension's own terrain, {} chunk(s) generated around {},{}.",
                "dmz_ragnarok", floorNumber, chunkCount, centreX, centreZ);
    }

    @Override
    public void abort() {
        // This releases only the forced chunk. It leaves done and chunkIndex unchanged.
        if (hasForced) {
            level.m_8602_(ChunkPos.m_45592_(forcedChunk), ChunkPos.m_45602_(forcedChunk), false);
            hasForced = false;
        }
    }

    // Hand a finished chunk to every player tracking it, in one packet; failures are ignored.
    private void resendChunk(int cx, int cz) {
        try {
            ServerChunkCache source = level.m_7726_();
            List<ServerPlayer> tracking = source.f_8325_.m_183262_(new ChunkPos(cx, cz), false);
            // With no tracking players, no chunk is fetched and no packet is built.
            if (tracking == null || tracking.isEmpty()) return;
            LevelChunk chunk = level.m_6325_(cx, cz);
            ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(
                    chunk, source.m_7827_(), null, null);
            for (ServerPlayer p : tracking) p.f_8906_.m_9829_(packet);
        } catch (Throwable ignored) {
        }
    }
}
