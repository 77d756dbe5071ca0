package net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.bravotec.dev.shuruis_dmz_dungeons.Shuruis_dmz_dungeons;

/**
 * Restores a boss floor's circular arena to the terrain the dimension's own {@link ChunkGenerator}
 * produces, time-sliced across server ticks. Every column inside the disk is compared with the
 * generator's base column over a band around the arena floor, and a block is rewritten only where
 * the one standing differs from the generated one; barriers are left untouched. Each finished chunk
 * is then decorated by the generator and re-sent to the players tracking it.
 */
public final class ArenaRestoreTask implements BudgetedBuildTask {

    /** Block update flags: tell tracking clients, skip neighbour shape updates. */
    private static final int WRITE_FLAG = 18;

    // Budget charged for decorating a chunk.
    private static final int CHUNK_DECORATION_COST = 8192;

    // Height of the restore band below and above the arena floor.
    private static final int BAND_BELOW = 8;
    private static final int BAND_ABOVE = 56;

    /**
     * Ticks a chunk may stay not ready before it is loaded anyway.
     */
    private static final int MAX_WAIT_TICKS = 600;

    private final ServerLevel level;
    private final int floorNumber;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final int budget;
    private final Runnable onComplete;

    // Geometry, resolved once.
    private final int centreX, centreZ;
    private final int groundY;
    /**
     * Columns pass when dx² + dz² <= radiusSq. With radius 16, a column at 12,10 (244) is inside
     * and one at 12,11 (265) is not.
     */
    private final int radiusSq;
    private final int minX, maxX, minZ, maxZ;
    private final int cxMin, cxMax, czMin, czMax;
    private final int chunkCount;
    private int chunkIndex;

    // Progress state.
    private int cursor;
    private List<BlockPos> currentColumns = new ArrayList<>();
    private long forcedChunk = Long.MIN_VALUE;
    private boolean hasForced;
    private boolean hasCurrent;
    private boolean done;
    private int columnsRestored;
    private int blocksWritten;
    private int decorated;
    private int waiting;

    public ArenaRestoreTask(ServerLevel level, int floorNumber, BlockPos origin, int size,
                            int budget, Runnable onComplete) {
        this.level = level;
        this.floorNumber = floorNumber;
        this.generator = level.m_7726_().m_8481_();
        this.randomState = level.m_7726_().m_214994_();
        this.budget = Math.max(1024, budget);
        this.onComplete = onComplete;
        this.centreX = origin.m_123341_();
        this.centreZ = origin.m_123343_();
        // The restore band is measured from the arena floor's height.
        this.groundY = origin.m_123342_();

        int half = Math.max(1, size / 2);
        int radius = Math.max(16, half - 6);
        // This uses the same radius rule as ArenaBuildTask, so for an equal origin and size both
        // cover the same chunk square.
        this.radiusSq = radius * radius;
        this.minX = centreX - radius;
        this.maxX = centreX + radius;
        this.minZ = centreZ - radius;
        this.maxZ = centreZ + radius;
        this.cxMin = minX >> 4;
        this.cxMax = maxX >> 4;
        this.czMin = minZ >> 4;
        this.czMax = maxZ >> 4;
        this.chunkCount = Math.max(1, (cxMax - cxMin + 1) * (czMax - czMin + 1));
    }

    @Override
    public float progress() {
        // This counts chunks begun, so it reads 1 while the last chunk's columns are still being
        // restored.
        return Math.min(1f, chunkIndex / (float) chunkCount);
    }

    @Override
    public boolean tick() {
        if (done) return true;
        // At the minimum budget of 1024, beginning a chunk drives left to -7168 and ends the tick,
        // so its columns start on the next tick.
        int left = budget;
        while (left > 0) {
            if (cursor >= currentColumns.size()) {
                // Decoration is spent work as much as restoring a column is: charge for it, or one
                // tick would quietly overrun its whole budget on the chunk it happened to be handed.
                finishCurrentChunk();
                if (chunkIndex >= chunkCount) { complete(); return true; }
                if (!beginChunk(chunkIndex)) return false; // still warming the chunk
                chunkIndex++;
                // This is charged even for a chunk with no disk column. Such a chunk is never
                // recorded, so it gets no decoration.
                left -= CHUNK_DECORATION_COST;
                continue;
            }
            left -= restoreColumn(currentColumns.get(cursor++));
        }
        return false;
    }

    /** Restore one column against the generator, returning the budget it cost. */
    private int restoreColumn(BlockPos column) {
        int x = column.m_123341_(), z = column.m_123343_();
        // With groundY 64 the band covers y 56 to 120, 65 layers, and each end is clipped by the
        // level's height values.
        int bottom = Math.max(level.m_141937_(), groundY - BAND_BELOW);
        int top = Math.min(level.m_151558_() - 1, groundY + BAND_ABOVE);
        NoiseColumn generated;
        try {
            // A failure here returns before any write, and the column is not counted in
            // columnsRestored.
            generated = generator.m_214184_(x, z, level, randomState);
        } catch (Throwable t) {
            return 1; // a broken column is skipped, never left half-written
        }
        // This local shadows the field cursor that tick uses to walk currentColumns.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Cost is 1 per column plus 1 per block written. An already matching column costs 1, and a
        // fully rewritten 65-layer band costs 66.
        int cost = 1;
        for (int y = bottom; y <= top; y++) {
            cursor.m_122178_(x, y, z);
            BlockState present = level.m_8055_(cursor);
            // This is the same block BarrierBoxTask paints, so a box built over the arena survives
            // the restore.
            if (present.m_60713_(Blocks.f_50375_)) continue; // barriers stay
            BlockState wanted = generated.m_183556_(y);
            // The position is written only when this check fails.
            if (present.m_60713_(wanted.m_60734_())) continue;
            level.m_7731_(cursor.m_7949_(), wanted, WRITE_FLAG);
            blocksWritten++;
            cost++;
        }
        columnsRestored++;
        return cost;
    }

    private boolean beginChunk(int index) {
        int spanX = cxMax - cxMin + 1;
        int cx = cxMin + (index % spanX);
        int cz = czMin + (index / spanX);
        if (!ChunkWarmup.ready(level, cx, cz)) {
            if (waiting++ < MAX_WAIT_TICKS) {
                ChunkWarmup.request(level, cx, cz);
                return false;
            }
            Shuruis_dmz_dungeons.LOGGER.warn(
                    "[Dungeon] floor {} arena restore chunk {},{} did not warm up in {} ticks; loading it the slow way",
                    floorNumber, cx, cz, MAX_WAIT_TICKS);
        }
        waiting = 0;
        loadChunk(index, cx, cz);
        return true;
    }

    private void loadChunk(int index, int cx, int cz) {
        // The list is replaced rather than cleared and cursor is reset, so tick starts the new
        // chunk from its first column.
        currentColumns = new ArrayList<>();
        cursor = 0;
        int bx0 = Math.max(minX, cx << 4), bx1 = Math.min(maxX, (cx << 4) + 15);
        int bz0 = Math.max(minZ, cz << 4), bz1 = Math.min(maxZ, (cz << 4) + 15);
        if (bx0 > bx1 || bz0 > bz1) return;
        for (int x = bx0; x <= bx1; x++) {
            for (int z = bz0; z <= bz1; z++) {
                // The squares are taken in long. The stored y is groundY, but restoreColumn reads
                // only x and z.
                long dx = x - centreX, dz = z - centreZ;
                if (dx * dx + dz * dz <= radiusSq) currentColumns.add(new BlockPos(x, groundY, z));
            }
        }
        // Only columns inside the disk are restored. No column means no chunk to force.
        if (currentColumns.isEmpty()) return;
        // Every chunk with a column is recorded, decorated and re-sent; only a chunk for which this
        // call returns true is released.
        forcedChunk = ChunkPos.m_45589_(cx, cz);
        hasCurrent = true;
        hasForced = level.m_8602_(cx, cz, true);
    }

    private void finishCurrentChunk() {
        if (!hasCurrent) return;
        int cx = ChunkPos.m_45592_(forcedChunk), cz = ChunkPos.m_45602_(forcedChunk);
        // Decoration runs before the re-send so the packet carries it, and before the chunk is
        // released below.
        decorate(cx, cz);
        resendChunk(cx, cz);
        if (hasForced) level.m_8602_(cx, cz, false);
        hasForced = false;
        hasCurrent = false;
    }

    /** Run the generator's biome decoration on a finished chunk; failures are logged and skipped. */
    private void decorate(int cx, int cz) {
        try {
            LevelChunk chunk = level.m_6325_(cx, cz);
            generator.m_213609_(level, chunk, level.m_215010_());
            decorated++;
        } catch (Throwable t) {
            Shuruis_dmz_dungeons.LOGGER.warn("[{}] Floor {} could not decorate chunk {},{} ({}).",
                    "dmz_ragnarok", floorNumber, cx, cz, t.toString());
        }
    }

    private void complete() {
        // Set first so later ticks return true. Here the summary is logged before onComplete runs.
        done = true;
        finishCurrentChunk();
        Shuruis_dmz_dungeons.LOGGER.info("[{}] Floor {} arena restored to generated terrain: {} column(s), {} block(s) rewritten, {} chunk(s) decorated.",
                "dmz_ragnarok", floorNumber, columnsRestored, blocksWritten, decorated);
        if (onComplete != null) {
            try { onComplete.run(); } catch (Throwable t) {
                Shuruis_dmz_dungeons.LOGGER.warn("[{}] Floor {} arena restore onComplete failed ({}).",
                        "dmz_ragnarok", floorNumber, t.toString());
            }
        }
    }

    @Override
    public void abort() {
        // Releases the chunk without decorating or re-sending it. Blocks already rewritten stay,
        // and done stays false.
        if (hasForced) {
            level.m_8602_(ChunkPos.m_45592_(forcedChunk), ChunkPos.m_45602_(forcedChunk), false);
            hasForced = false;
        }
    }

    private void resendChunk(int cx, int cz) {
        try {
            ServerChunkCache source = level.m_7726_();
            List<ServerPlayer> tracking = source.f_8325_.m_183262_(new ChunkPos(cx, cz), false);
            // No packet is built when nobody tracks the chunk, and every failure in this method is
            // swallowed.
            if (tracking == null || tracking.isEmpty()) return;
            LevelChunk chunk = level.m_6325_(cx, cz);
            ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(
                    chunk, source.m_7827_(), null, null);
            for (ServerPlayer p : tracking) p.f_8906_.m_9829_(packet);
        } catch (Throwable ignored) {
        }
    }
}
