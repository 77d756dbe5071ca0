package net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.bravotec.dev.shuruis_dmz_dungeons.Shuruis_dmz_dungeons;

/**
 * Connects and cleans blocks whose final state depends on their neighbours,
 * removes unsupported blocks, and re-pushes the changed chunks to nearby clients.
 *
 * It walks each placed room's bounding box in budgeted slices and, for each
 * position with a non-air block, recomputes the state via {@link Block#m_49931_}.
 * That fixes neighbour-dependent states for connected blocks such as fences,
 * walls, panes and stairs once their final neighbours are known. Blocks that can
 * no longer survive at their position are replaced with air.
 *
 * Writes use flag 2 (notify clients) + flag 16 (no neighbour/shape updates), so
 * the pass does not cascade further state changes. Writes go through
 * {@link ServerLevel#m_7731_} directly; affected chunks are then re-sent to
 * tracking players.
 *
 * Positions are strictly clamped to the floor's own walls {@code [origin ± half]}.
 */
public final class BlockConnectionPass implements BudgetedBuildTask {

    /** Flag 2 = client sync; flag 16 = no neighbour/shape updates. No cascade. */
    private static final int WRITE_FLAG = 2 | 16;

    private final ServerLevel level;
    private final int floorNumber;
    private final DungeonRoomLayout layout;
    private final int budget;
    private final Runnable onComplete;

    private final int interiorXMin, interiorXMax, interiorZMin, interiorZMax, interiorYMin, interiorYMax;

    /** One contiguous box of the interior to sweep. */
    private record Region(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        long volume() {
            return (long) Math.max(0, maxX - minX + 1)
                    * Math.max(0, maxY - minY + 1)
                    * Math.max(0, maxZ - minZ + 1);
        }
    }

    private final List<Region> regions = new ArrayList<>();
    private int cursor = 0;
    private boolean done = false;
    /** Ticks spent waiting for the current region's chunks to warm up. */
    private int waiting = 0;
    /** Safety valve: a region whose chunks never warm up is processed anyway after this many ticks. */
    private static final int MAX_WAIT_TICKS = 600;

    // Stats (logged at completion).
    private long blocksScanned = 0;
    private int connectionsFixed = 0;
    private int floatingRemoved = 0;

    public BlockConnectionPass(MinecraftServer server, ServerLevel level, int floorNumber,
                               BlockPos origin, DungeonRoomLayout layout, int floorSize,
                               int budget, Runnable onComplete) {
        this.level = level;
        this.floorNumber = floorNumber;
        this.layout = layout;
        // The budget never drops below 1024 positions per tick, even if a smaller value is passed
        // in.
        this.budget = Math.max(1024, budget);
        this.onComplete = onComplete;

        // The interior runs from origin ± (half - 1), leaving out the wall ring at ± half.
        // Example: origin x = 100 and floorSize 64 give half 32 and interior X 69..131. The max
        // keeps half at least 1 for floorSize 0 or 1.
        int half = Math.max(1, floorSize / 2);
        this.interiorXMin = origin.m_123341_() - half + 1;
        this.interiorXMax = origin.m_123341_() + half - 1;
        this.interiorZMin = origin.m_123343_() - half + 1;
        this.interiorZMax = origin.m_123343_() + half - 1;
        this.interiorYMin = level.m_141937_();
        // Y runs from the level's lower bound to two below the upper value used here.
        this.interiorYMax = level.m_151558_() - 2;

        index(server, origin);
    }

    /** Re-derive each placement's sized, interior-clipped bounding box. */
    private void index(MinecraftServer server, BlockPos origin) {
        for (GridPlacement p : layout.placements) {
            RoomTemplates.ParsedTemplate parsed = RoomTemplates.loadTemplate(server, p.templatePath);
            // A template that fails to load is treated as a 16×16×16 box, so its area is still
            // swept.
            int sizeX = parsed == null ? 16 : parsed.sizeX;
            int sizeY = parsed == null ? 16 : parsed.sizeY;
            int sizeZ = parsed == null ? 16 : parsed.sizeZ;
            // A quarter turn swaps the X and Z extents. Example: sizeX 16 and sizeZ 32 at
            // CLOCKWISE_90 give spanX 32 and spanZ 16.
            boolean quarter = (p.rotation == Rotation.CLOCKWISE_90 || p.rotation == Rotation.COUNTERCLOCKWISE_90);
            int spanX = quarter ? sizeZ : sizeX;
            int spanZ = quarter ? sizeX : sizeZ;
            BlockPos cellMin = GridModel.cellMinCorner(origin, p.gx, p.gy, p.gz);
            int minX = Math.max(interiorXMin, cellMin.m_123341_());
            int maxX = Math.min(interiorXMax, cellMin.m_123341_() + spanX - 1);
            int minZ = Math.max(interiorZMin, cellMin.m_123343_());
            int maxZ = Math.min(interiorZMax, cellMin.m_123343_() + spanZ - 1);
            int minY = Math.max(interiorYMin, cellMin.m_123342_());
            int maxY = Math.min(interiorYMax, cellMin.m_123342_() + sizeY - 1);
            // Boxes lying wholly outside the interior are dropped, so every stored region has at
            // least one position.
            if (minX > maxX || minZ > maxZ || minY > maxY) continue;
            regions.add(new Region(minX, minY, minZ, maxX, maxY, maxZ));
        }
    }

    @Override
    public float progress() {
        // With no regions the total is 1, which avoids dividing by zero.
        int total = Math.max(1, regions.size());
        return Math.min(1.0f, (float) cursor / total);
    }

    @Override
    public boolean tick() {
        if (done) return true;
        // Each region is swept whole, however large. One tick can therefore go past the budget by
        // up to one region's volume.
        int budgetLeft = budget;
        while (budgetLeft > 0) {
            if (cursor >= regions.size()) {
                complete();
                return true;
            }
            Region r = regions.get(cursor);

            // Only touch a region once its chunks are loaded; until then the
            // chunks are requested asynchronously and the pass waits.
            if (!regionChunksReady(r)) {
                // The cursor does not move, so the same region is checked again on the next tick.
                return false;
            }
            cursor++;
            // The wait counter applies per region, so it is reset before the next region.
            waiting = 0;
            // The cost is the number of scanned positions, narrowed from long to int. It is at
            // least 1, so the loop always ends.
            budgetLeft -= Math.max(1, (int) Math.min(Integer.MAX_VALUE, processRegion(r)));
        }
        return false;
    }

    /**
     * True when every chunk under the region is loaded. While they warm up we
     * only do cheap non-blocking lookups and re-issue the request. After
     * {@link #MAX_WAIT_TICKS} we process anyway so the build can't hang forever.
     */
    private boolean regionChunksReady(Region r) {
        boolean allReady = true;
        // Shifting right by 4 divides by 16 and rounds down, including for negatives. Example: x =
        // -1 is in chunk -1 and x = 15 is in chunk 0.
        for (int cx = r.minX() >> 4; cx <= (r.maxX() >> 4); cx++) {
            for (int cz = r.minZ() >> 4; cz <= (r.maxZ() >> 4); cz++) {
                if (!ChunkWarmup.ready(level, cx, cz)) {
                    allReady = false;
                    // The request is repeated on every tick that the chunk is still missing.
                    ChunkWarmup.request(level, cx, cz);
                }
            }
        }
        if (allReady) return true;
        // The post-increment gives 600 not-ready answers. The next call goes ahead without the
        // chunks.
        if (waiting++ < MAX_WAIT_TICKS) return false;
        Shuruis_dmz_dungeons.LOGGER.warn(
                "[Dungeon] floor {} connection region chunks {},{}..{},{} did not warm up in {} ticks; loading them the slow way",
                floorNumber, r.minX() >> 4, r.minZ() >> 4, r.maxX() >> 4, r.maxZ() >> 4, MAX_WAIT_TICKS);
        waiting = 0;
        return true;
    }

    /**
     * Recompute every non-air block in one region, sweeping from the lowest Y
     * upwards. A block that can no longer survive at its position is replaced
     * with air. Returns the number of positions scanned.
     */
    private long processRegion(Region r) {
        // Force the region's chunks for the whole sweep and release them afterwards.
        List<Long> forced = forceRegion(r);
        // A set, so each changed chunk is re-sent only once per region.
        Set<Long> touched = new HashSet<>();
        long scanned = 0;
        try {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // Y is the outer loop, so a block removed at one height is already air when the block
            // above it is tested.
            for (int y = r.minY(); y <= r.maxY(); y++) {
                for (int x = r.minX(); x <= r.maxX(); x++) {
                    for (int z = r.minZ(); z <= r.maxZ(); z++) {
                        pos.m_122178_(x, y, z);
                        scanned++;
                        BlockState state = level.m_8055_(pos);
                        if (state.m_60795_()) continue;

                        BlockState updated = Block.m_49931_(state, level, pos);
                        boolean floating = false;

                        if (!updated.m_60795_() && !updated.m_60710_(level, pos)) {
                            // The block lost its support: remove it.
                            updated = Blocks.f_50016_.m_49966_();
                            floating = true;
                        }

                        // Only states that actually changed are written. A stat is counted only
                        // when the write succeeded.
                        if (updated != state && setBlock(pos, updated, touched)) {
                            // Any change that ends in air is counted as a removal, including one
                            // made by the recompute itself.
                            if (!floating && !updated.m_60795_()) connectionsFixed++;
                            else floatingRemoved++;
                        }
                    }
                }
            }
        } finally {
            // This runs in finally, so the chunks are re-sent and released even if the sweep
            // throws.
            resendAndRelease(touched, forced);
        }
        blocksScanned += scanned;
        return scanned;
    }

    private boolean insideBarrier(BlockPos pos) {
        return pos.m_123341_() >= interiorXMin && pos.m_123341_() <= interiorXMax
                && pos.m_123343_() >= interiorZMin && pos.m_123343_() <= interiorZMax
                && pos.m_123342_() >= interiorYMin && pos.m_123342_() <= interiorYMax;
    }

    /**
     * Writes through the real level so the block is shown immediately. Records the
     * chunk so affected chunks get re-sent at the end. Never throws.
     */
    private boolean setBlock(BlockPos pos, BlockState state, Set<Long> touched) {
        // This is a second check: regions are already clipped to the interior, and writes outside
        // it are refused.
        if (!insideBarrier(pos)) return false;
        try {
            level.m_7731_(pos.m_7949_(), state, WRITE_FLAG);
            touched.add(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Temporarily force every chunk the region touches. Returns the packed chunk
     * keys we forced so they can be released.
     */
    private List<Long> forceRegion(Region r) {
        List<Long> forced = new ArrayList<>();
        for (int cx = r.minX() >> 4; cx <= (r.maxX() >> 4); cx++) {
            for (int cz = r.minZ() >> 4; cz <= (r.maxZ() >> 4); cz++) {
                // Only chunks for which this call returned true are recorded, so only those are
                // released afterwards.
                if (level.m_8602_(cx, cz, true)) {
                    forced.add(ChunkPos.m_45589_(cx, cz));
                }
            }
        }
        return forced;
    }

    /** Re-push every chunk we touched, then release every chunk we forced. */
    private void resendAndRelease(Set<Long> touched, List<Long> forced) {
        // Chunks are re-sent before they are released, while they are still forced.
        for (long key : touched) {
            resendChunk(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key));
        }
        for (long key : forced) {
            level.m_8602_(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key), false);
        }
    }

    /**
     * Re-sends the current level-chunk data to players already tracking that chunk.
     * Only tracking players get the packet.
     */
    private void resendChunk(int cx, int cz) {
        try {
            ServerChunkCache source = level.m_7726_();
            List<ServerPlayer> tracking = source.f_8325_.m_183262_(new ChunkPos(cx, cz), false);
            // A chunk that no player tracks is not read or sent.
            if (tracking == null || tracking.isEmpty()) return;
            LevelChunk chunk = level.m_6325_(cx, cz);
            ClientboundLevelChunkWithLightPacket packet =
                    new ClientboundLevelChunkWithLightPacket(chunk, source.m_7827_(), null, null);
            for (ServerPlayer p : tracking) p.f_8906_.m_9829_(packet);
        } catch (Throwable ignored) {
            // Non-fatal: blocks are correct server-side.
        }
    }

    private void complete() {
        done = true;
        // The layout is marked before the callback runs. A failing callback is logged and does not
        // stop completion.
        layout.connected = true;
        if (onComplete != null) {
            try {
                onComplete.run();
            } catch (Throwable t) {
                Shuruis_dmz_dungeons.LOGGER.warn("[{}] Floor {} connection onComplete failed ({}).",
                        "dmz_ragnarok", floorNumber, t.toString());
            }
        }
        Shuruis_dmz_dungeons.LOGGER.info(
                "[{}] Floor {} block-connection pass: scanned {} block(s) across {} room region(s); "
                        + "{} neighbour-dependent state(s) reconnected, {} floating/unsupported block(s) removed.",
                "dmz_ragnarok", floorNumber, blocksScanned, regions.size(),
                connectionsFixed, floatingRemoved);
    }

    /**
     * Nothing is held between ticks, because forced chunks are released at the end of each region.
     * There is nothing to undo here.
     */
    @Override
    public void abort() {
    }
}
