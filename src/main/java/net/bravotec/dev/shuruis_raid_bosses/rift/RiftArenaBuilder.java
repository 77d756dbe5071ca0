package net.bravotec.dev.shuruis_raid_bosses.rift;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.bravotec.dev.shuruis_raid_bosses.region.Region;

/**
 * Builds the Rift final-stage arena enclosure incrementally: a cylindrical
 * barrier ring {@link #WALL_THICKNESS} blocks thick, starting
 * {@link #WALL_GAP} blocks outside the {@link #FLOOR_RADIUS} floor disc and
 * rising from just above the world bottom to a top height derived from the
 * surrounding terrain, plus a barrier roof over the floor disc at that top.
 *
 * <p>The work is staged one chunk at a time: each chunk is force-loaded while
 * its blocks are written, then re-sent to tracking players and released.</p>
 */
public final class RiftArenaBuilder {

    /** Radius of the floor disc that gets roofed at the wall top. */
    public static final int FLOOR_RADIUS = 40;

    /** Gap between the floor radius and the inner face of the wall. */
    private static final int WALL_GAP = 2;
    /** Wall ring thickness in blocks. */
    private static final int WALL_THICKNESS = 2;
    /** Wall height above the tallest sampled terrain column. */
    private static final int HEADROOM = 48;
    /** Wall top never sits lower than this. */
    private static final int MIN_WALL_TOP = 160;
    /** Wall blocks placed per {@link #tick()} call. */
    private static final int BUDGET = 20_000;
    private static final int WRITE_FLAG = 0;

    private final ServerLevel level;
    private final int centreX;
    private final int centreZ;
    /** Lowest wall level: one above the world's minimum build height. */
    private final int wallBottom;
    private final int wallTop;
    /**
     * With the inner face at 42 and the outer at 44, ring columns have squared distances 1764 to
     * 1936, both ends inclusive.
     */
    private final int wallInnerSq;
    private final int wallOuterSq;

    // Enumeration bounds: floor area + wall ring.
    private final int xMin, xMax, zMin, zMax;

    /**
     * Arithmetic shift floors negative coordinates. For a centre at x = 0, -44 >> 4 = -3 and 44 >>
     * 4 = 2, so 6 chunks per axis and 36 chunks in all.
     */
    private final int chunkCount;

    // Incremental state (chunk-staged build).
    private int chunkIndex;
    private List<BlockPos> currentWall = new ArrayList<>();
    private int cursorWall;
    /**
     * Long.MIN_VALUE when no chunk awaits a resend.
     */
    private long forcedChunk = Long.MIN_VALUE;
    private boolean hasForced;
    private boolean done;
    private boolean started;

    public RiftArenaBuilder(ServerLevel level, BlockPos centre) {
        this.level = level;
        this.centreX = centre.m_123341_();
        this.centreZ = centre.m_123343_();
        this.wallBottom = level.m_141937_() + 1;
        this.wallTop = resolveWallTop(level, centre);
        int wallInner = FLOOR_RADIUS + WALL_GAP;
        int wallOuter = wallInner + WALL_THICKNESS;
        this.wallInnerSq = wallInner * wallInner;
        this.wallOuterSq = wallOuter * wallOuter;

        this.xMin = centreX - wallOuter;
        this.xMax = centreX + wallOuter;
        this.zMin = centreZ - wallOuter;
        this.zMax = centreZ + wallOuter;

        int cxMin = xMin >> 4, cxMax = xMax >> 4;
        int czMin = zMin >> 4, czMax = zMax >> 4;
        this.chunkCount = Math.max(1, (cxMax - cxMin + 1) * (czMax - czMin + 1));
    }

    private static boolean isGround(ServerLevel l, BlockPos p) {
        BlockState s = l.m_8055_(p);
        // Barrier blocks never count as ground, so this builder's own wall and roof don't raise
        // the sampled terrain or serve as a spawn floor.
        return !s.m_60713_(Blocks.f_50375_) && !s.m_60812_(l, p).m_83281_();
    }

    /** True when the block at the position has no collision shape. */
    private static boolean isClear(ServerLevel l, BlockPos p) {
        return l.m_8055_(p).m_60812_(l, p).m_83281_();
    }

    /**
     * Samples the ground height at the centre and at eight points just outside
     * the wall ring; the wall top is the tallest sample plus {@code HEADROOM},
     * clamped to the world ceiling and raised to at least {@code MIN_WALL_TOP}.
     */
    private static int resolveWallTop(ServerLevel level, BlockPos centre) {
        int worldMax = level.m_151558_() - 2;
        // If every sample fails, peak stays at the world bottom and the result falls to
        // MIN_WALL_TOP.
        int peak = level.m_141937_();
        // The diagonal probes land at (±44, ±44), about 62 blocks out. The axis probes at 44 sit
        // on the outermost wall column, which isGround ignores once it is barrier.
        int sensor = FLOOR_RADIUS + WALL_GAP + WALL_THICKNESS;
        for (int[] d : SAMPLE_DIRECTIONS) {
            int x = centre.m_123341_() + d[0] * sensor;
            int z = centre.m_123343_() + d[1] * sensor;
            try {
                // The chunk lookup is inside the try, so a sample whose chunk cannot be obtained
                // is skipped instead of failing construction.
                level.m_6325_(x >> 4, z >> 4);
                peak = Math.max(peak, groundHeight(level, x, z));
            } catch (Throwable ignored) {
                // Sample not available — skip it.
            }
        }
        // The ceiling clamp is applied first and the MIN_WALL_TOP floor last. A peak of 70 gives
        // 118, raised to 160; a peak of 150 gives 198 if the ceiling allows it.
        return Math.max(MIN_WALL_TOP, Math.min(worldMax, peak + HEADROOM));
    }

    /** Top-most ground block in the column, scanning down. */
    private static int groundHeight(ServerLevel level, int x, int z) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int y = level.m_151558_() - 2; y > level.m_141937_(); y--) {
            mp.m_122178_(x, y, z);
            if (isGround(level, mp)) return y;
        }
        return level.m_141937_();
    }

    /** Centre plus 8 compass/diagonal probes. */
    private static final int[][] SAMPLE_DIRECTIONS = {
            {0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
    };

    /**
     * The arena region: the bounding box of the enclosure, clipped to a
     * cylinder at the wall's inner radius.
     */
    public Region arenaRegion() {
        // The box spans the outer radius (44), but the cylinder stops at the wall's inner face
        // (42).
        return new Region(level.m_46472_(),
                new BlockPos(xMin, wallBottom, zMin),
                new BlockPos(xMax, wallTop, zMax))
                .withCylinder(centreX + 0.5, centreZ + 0.5, FLOOR_RADIUS + WALL_GAP);
    }

    /**
     * Scans down the centre column from below the roof for the first position
     * with two clear blocks and ground beneath; falls back to just below the roof.
     */
    public BlockPos playerSpawn() {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // Stopping above wallBottom keeps the ground check at y - 1 at or above wallBottom.
        for (int y = wallTop - 1; y > wallBottom; y--) {
            mp.m_122178_(centreX, y, centreZ);
            boolean clear = isClear(level, mp);
            mp.m_122178_(centreX, y + 1, centreZ);
            boolean clearAbove = isClear(level, mp);
            mp.m_122178_(centreX, y - 1, centreZ);
            if (clear && clearAbove && isGround(level, mp)) return new BlockPos(centreX, y, centreZ);
        }
        // Two below the roof, so the spawn block and the one above it both sit under wallTop.
        return new BlockPos(centreX, Math.min(wallTop - 2, level.m_151558_() - 3), centreZ);
    }

    public boolean isDone() {
        return done;
    }

    /** Fraction of chunks processed so far. */
    public float progress() {
        // chunkIndex is incremented when a chunk is loaded, not when it finishes, so this can read
        // 1 while the last chunk is still being written.
        return done ? 1f : Math.min(1f, (float) chunkIndex / (float) chunkCount);
    }

    /**
     * Removes every non-player entity inside the enclosure's bounding box
     * before the first wall block goes in.
     */
    private void clearLooseEntities() {
        // The upper bounds get +1 because block coordinates are inclusive, so the box covers the
        // whole outer blocks.
        AABB shell = new AABB(xMin, wallBottom, zMin,
                xMax + 1, wallTop + 1, zMax + 1);
        for (Entity e : level.m_6249_((Entity) null, shell,
                c -> !(c instanceof ServerPlayer))) {
            e.m_146870_();
        }
    }

    /**
     * Build one budget's worth of the wall, staging chunk by chunk so the
     * forced chunk is fully built before the next is touched.
     *
     * @return {@code true} once the build is complete
     */
    public boolean tick() {
        if (done) return true;
        // Loose entities are cleared once, on the first tick, not at construction.
        if (!started) {
            started = true;
            clearLooseEntities();
        }
        int writes = 0;
        BlockState barrier = Blocks.f_50375_.m_49966_();
        // Only queued positions count against the budget. Switching chunks is free, and a chunk
        // can span several ticks while staying forced.
        while (writes < BUDGET) {
            if (cursorWall >= currentWall.size()) {
                // The previous chunk is released before the next is loaded, so at most one chunk
                // is forced at a time. This also releases the last chunk before finishing.
                releaseChunk();
                if (chunkIndex >= chunkCount) {
                    done = true;
                    return true;
                }
                loadChunk(chunkIndex);
                chunkIndex++;
                continue;
            }
            // Counts toward the budget even when setIfDifferent skips the write.
            setIfDifferent(currentWall.get(cursorWall++), barrier);
            writes++;
        }
        return false;
    }

    /** Stop building and release any chunk still held. */
    public void abort() {
        releaseChunk();
        // Any later tick() returns true at once.
        done = true;
    }

    private void setIfDifferent(BlockPos p, BlockState s) {
        try {
            // Positions already of this block are not rewritten, so a rebuild over an existing
            // arena costs no writes. A failure at one position does not stop the rest.
            if (!level.m_8055_(p).m_60713_(s.m_60734_())) level.m_7731_(p, s, WRITE_FLAG);
        } catch (Throwable ignored) {
            // Position not writable — skip it.
        }
    }

    /**
     * Enumerate the blocks of chunk {@code index} (x, then z, then y) and
     * force-load the chunk when it has any: a roof block for each floor column,
     * a full-height column for each wall-ring column.
     */
    private void loadChunk(int index) {
        currentWall = new ArrayList<>();
        this.cursorWall = 0;

        int cxMin = xMin >> 4, czMin = zMin >> 4;
        int cxSpan = (xMax >> 4) - cxMin + 1;
        // Chunks are indexed row-major. With a span of 6, index 7 is column 1, row 1 from the
        // minimum corner.
        int cx = cxMin + (index % cxSpan);
        int cz = czMin + (index / cxSpan);
        // Clips the chunk's 16x16 area to the enclosure bounds.
        int bx0 = Math.max(xMin, cx << 4), bx1 = Math.min(xMax, (cx << 4) + 15);
        int bz0 = Math.max(zMin, cz << 4), bz1 = Math.min(zMax, (cz << 4) + 15);
        if (bx0 > bx1 || bz0 > bz1) return; // chunk lies outside the enclosure bounds

        for (int x = bx0; x <= bx1; x++) {
            for (int z = bz0; z <= bz1; z++) {
                int dx = x - centreX, dz = z - centreZ;
                int d2 = dx * dx + dz * dz;
                // Up to radius 41 (1681, below 1764) a column gets a roof block. From 42 to 44 it
                // gets a full wall column, for example 224 blocks
                // from -63 to 160 with a minimum build height of -64.
                if (d2 < wallInnerSq || (d2 >= wallInnerSq && d2 <= wallOuterSq)) {
                    if (d2 < wallInnerSq) {
                        currentWall.add(new BlockPos(x, wallTop, z)); // roof only over the floor
                    } else {
                        for (int y = wallBottom; y <= wallTop; y++) currentWall.add(new BlockPos(x, y, z));
                    }
                }
            }
        }

        // A chunk is forced only when it has blocks to write. If forcing fails, the blocks are
        // still written and the chunk is resent, but not released.
        if (!currentWall.isEmpty()) {
            forcedChunk = ChunkPos.m_45589_(cx, cz);
            hasForced = level.m_8602_(cx, cz, true);
        }
    }

    /** Re-send and un-force the just-finished chunk. */
    private void releaseChunk() {
        if (forcedChunk == Long.MIN_VALUE) return;
        int cx = ChunkPos.m_45592_(forcedChunk), cz = ChunkPos.m_45602_(forcedChunk);
        // The chunk is resent while it is still forced, before it is released.
        resendChunk(cx, cz);
        if (hasForced) level.m_8602_(cx, cz, false);
        hasForced = false;
        forcedChunk = Long.MIN_VALUE;
    }

    /** Resend full chunk data + light to every tracking player. */
    private void resendChunk(int cx, int cz) {
        try {
            ServerChunkCache source = level.m_7726_();
            List<ServerPlayer> tracking = source.f_8325_.m_183262_(new ChunkPos(cx, cz), false);
            if (tracking == null || tracking.isEmpty()) return;
            LevelChunk chunk = level.m_6325_(cx, cz);
            ClientboundLevelChunkWithLightPacket packet =
                    new ClientboundLevelChunkWithLightPacket(chunk, source.m_7827_(), null, null);
            // The same packet instance goes to every tracking player.
            for (ServerPlayer p : tracking) p.f_8906_.m_9829_(packet);
        } catch (Throwable ignored) {
            // Resend is best-effort.
        }
    }
}
