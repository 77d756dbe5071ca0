package net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.bravotec.dev.shuruis_dmz_dungeons.Shuruis_dmz_dungeons;
import net.bravotec.dev.shuruis_dmz_dungeons.block.CrateBlock;
import net.bravotec.dev.shuruis_dmz_dungeons.block.CrateBlockEntity;
import net.bravotec.dev.shuruis_dmz_dungeons.block.CrateTier;
import net.bravotec.dev.shuruis_dmz_dungeons.registry.ModBlocks;

/**
 * Converts the chests and barrels of a finished floor into crate chests, one
 * room region at a time within a per-tick block budget. Each room placement
 * yields a region clipped to the floor interior and extended 128 blocks above
 * and below the room.
 *
 * Per found container, gated by the per-floor odds:
 *   - chest  → converted with probability {@code chestChancePercent}; otherwise
 *              replaced with air.
 *   - barrel → converted with probability {@code barrelChancePercent}; otherwise
 *              left as it is.
 *   - crate barrel → always upgraded to a crate chest, keeping its tier and variant.
 * Converted containers get a {@link CrateTier} rolled from the crate weights and
 * face an open neighbour where there is one. No block is written outside the
 * floor interior.
 */
public final class CrateConversionTask implements BudgetedBuildTask {

    /** setBlock flags (UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE). */
    private static final int WRITE_FLAG = 2 | 16;

    /**
     * Inclusive block bounds. Every region is already clipped to the floor interior, so a minimum
     * never exceeds its maximum.
     */
    private record Region(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {}

    private final ServerLevel level;
    private final int floorNumber;
    private final DungeonRoomLayout layout;
    private final int budget;
    private final int chestChancePercent;
    private final int barrelChancePercent;
    private final int[] weights;
    private final Runnable onComplete;
    /**
     * Inclusive bounds of the writable volume. setBlock refuses any position outside them.
     */
    private final int interiorXMin, interiorXMax, interiorZMin, interiorZMax, interiorYMin, interiorYMax;

    private final List<Region> regions = new ArrayList<>();
    private int cursor = 0;
    private boolean done = false;
    /**
     * Consecutive ticks spent on the current unready region. It resets when a region becomes ready
     * or when the wait gives up.
     */
    private int waiting;
    /** Ticks to wait for a region's warmup before loading it the slow way. */
    private static final int MAX_WAIT_TICKS = 600;

    /**
     * These totals feed only the summary line logged on completion.
     */
    private long blocksScanned = 0;
    private int chestsSeen = 0;
    private int chestsConverted = 0;
    private int barrelsSeen = 0;
    private int barrelsConverted = 0;
    private int crateBarrelsUpgraded = 0;
    private int chestsRemoved = 0;

    public CrateConversionTask(MinecraftServer server, ServerLevel level, int floorNumber, BlockPos origin,
                               DungeonRoomLayout layout, int floorSize,
                               int chestChancePercent, int barrelChancePercent, int[] weights, int budget,
                               Runnable onComplete) {
        this.level = level;
        this.floorNumber = floorNumber;
        this.layout = layout;
        // The budget is at least 1024 blocks per tick, so a small or zero budget still makes
        // progress.
        this.budget = Math.max(1024, budget);
        this.chestChancePercent = chestChancePercent;
        this.barrelChancePercent = barrelChancePercent;
        this.weights = weights;
        this.onComplete = onComplete;
        // Example: floorSize 64 gives half 32 and interior X from origin-31 to origin+31, leaving
        // the ring at ±32 untouched. floorSize 0 or 1 still gives half 1, which is a single column
        // at the origin.
        int half = Math.max(1, floorSize / 2);
        this.interiorXMin = origin.m_123341_() - half + 1;
        this.interiorXMax = origin.m_123341_() + half - 1;
        this.interiorZMin = origin.m_123343_() - half + 1;
        this.interiorZMax = origin.m_123343_() + half - 1;
        this.interiorYMin = level.m_141937_();
        this.interiorYMax = level.m_151558_() - 2;
        // Regions are fixed here, so ticks only walk the list.
        index(server, origin);
    }

    /** One region per room placement, reaching 128 blocks above and below the room. */
    private void index(MinecraftServer server, BlockPos origin) {
        final int reach = 128;
        for (GridPlacement p : layout.placements) {
            RoomTemplates.ParsedTemplate parsed = RoomTemplates.loadTemplate(server, p.templatePath);
            // A template that fails to load is treated as a 16-block cube.
            int sizeX = parsed == null ? 16 : parsed.sizeX;
            int sizeY = parsed == null ? 16 : parsed.sizeY;
            int sizeZ = parsed == null ? 16 : parsed.sizeZ;
            // Quarter turns swap the footprint: a 10-by-16 template rotated 90 degrees spans 16 on
            // X and 10 on Z.
            boolean quarter = (p.rotation == Rotation.CLOCKWISE_90 || p.rotation == Rotation.COUNTERCLOCKWISE_90);
            int spanX = quarter ? sizeZ : sizeX;
            int spanZ = quarter ? sizeX : sizeZ;

            BlockPos cellMin = GridModel.cellMinCorner(origin, p.gx, p.gy, p.gz);
            int minX = Math.max(interiorXMin, cellMin.m_123341_());
            int maxX = Math.min(interiorXMax, cellMin.m_123341_() + spanX - 1);
            int minZ = Math.max(interiorZMin, cellMin.m_123343_());
            int maxZ = Math.min(interiorZMax, cellMin.m_123343_() + spanZ - 1);
            // Example: a 16-high room at cell Y 64 covers Y -64 to 207 before clamping to the
            // interior.
            int minY = Math.max(interiorYMin, cellMin.m_123342_() - reach);
            int maxY = Math.min(interiorYMax, cellMin.m_123342_() + sizeY - 1 + reach);
            // A placement wholly outside the interior yields no region, so there can be fewer
            // regions than placements.
            if (minX > maxX || minZ > maxZ || minY > maxY) continue;
            regions.add(new Region(minX, minY, minZ, maxX, maxY, maxZ));
        }
    }

    @Override public float progress() {
        // Math.max(1, ...) avoids dividing by zero. With no regions, progress stays 0 until the
        // first tick completes.
        int total = Math.max(1, regions.size());
        return Math.min(1.0F, (float) cursor / total);
    }

    @Override public boolean tick() {
        if (done) return true;
        int budgetLeft = budget;
        while (budgetLeft > 0) {
            if (cursor >= regions.size()) { complete(); return true; }
            Region region = regions.get(cursor);
            // Leaves the tick without advancing the cursor, so the same region is retried next
            // tick.
            if (!regionChunksReady(region)) return false;
            cursor++;
            // A region is always processed whole, so one tick can overrun its budget by up to a
            // region's size. Charging at least 1 keeps budgetLeft shrinking, and the clamp stops
            // the long count from overflowing the int.
            budgetLeft -= (int) Math.min(Integer.MAX_VALUE, Math.max(1, processRegion(region)));
        }
        return false;
    }

    private boolean regionChunksReady(Region region) {
        boolean allReady = true;
        for (int cx = region.minX >> 4; cx <= region.maxX >> 4; cx++) {
            for (int cz = region.minZ >> 4; cz <= region.maxZ >> 4; cz++) {
                // Warmup is requested for every unready chunk on each call, not just the first one
                // found.
                if (!ChunkWarmup.ready(level, cx, cz)) {
                    ChunkWarmup.request(level, cx, cz);
                    allReady = false;
                }
            }
        }
        if (allReady) { waiting = 0; return true; }
        // Returns false for 600 calls. The 601st consecutive unready call proceeds anyway, leaving
        // loading to forceRegion and the block reads.
        if (waiting++ < MAX_WAIT_TICKS) return false;
        Shuruis_dmz_dungeons.LOGGER.warn("[Dungeon] floor {} crate region chunks {},{}..{},{} did not warm up in {} ticks; loading them the slow way",
                floorNumber, region.minX >> 4, region.minZ >> 4, region.maxX >> 4, region.maxZ >> 4, MAX_WAIT_TICKS);
        waiting = 0;
        return true;
    }

    /** Convert chests/barrels in one room region; returns blocks scanned. */
    @SuppressWarnings("deprecation")
    private long processRegion(Region region) {
        // Chunks are forced before scanning. The finally block releases exactly the ones recorded
        // here.
        List<Long> forced = forceRegion(region);
        Set<Long> touched = new HashSet<>();
        long scanned = 0;
        try {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // Scan order is y outermost and z innermost.
            for (int y = region.minY; y <= region.maxY; y++) {
                for (int x = region.minX; x <= region.maxX; x++) {
                    for (int z = region.minZ; z <= region.maxZ; z++) {
                        pos.m_122178_(x, y, z);
                        scanned++;
                        BlockState state = level.m_8055_(pos);
                        // Chest is tested before barrel. A block matching neither class is then
                        // compared against the crate barrel.
                        if (state.m_60734_() instanceof ChestBlock) {
                            chestsSeen++;
                            // The only inputs to the selection are the packed position and the
                            // percent.
                            if (CrateTier.chestSelected(pos.m_121878_(), chestChancePercent)) {
                                convertChest(pos, state, touched);
                            } else {
                                removeContainer(pos, touched);
                                chestsRemoved++;
                            }
                        } else if (state.m_60734_() instanceof BarrelBlock) {
                            barrelsSeen++;
                            if (CrateTier.barrelSelected(pos.m_121878_(), barrelChancePercent)) {
                                convertBarrel(pos, touched);
                            }
                        } else if (state.m_60734_() == ModBlocks.CRATE_BARREL.get()) {
                            upgradeCrateBarrel(pos, state, touched);
                        }
                    }
                }
            }
        } finally {
            // Runs even if a read or write throws, so chunks touched so far are still resent and
            // the forced chunks are still released.
            resendAndRelease(touched, forced);
        }
        this.blocksScanned += scanned;
        return scanned;
    }

    /** Replace an unselected chest with air. */
    private void removeContainer(BlockPos pos, Set<Long> touched) {
        setBlock(pos, Blocks.f_50016_.m_49966_(), touched);
    }

    /** Convert a selected vanilla chest to a placed, tier-assigned crate chest. */
    private void convertChest(BlockPos pos, BlockState old, Set<Long> touched) {
        CrateTier tier = CrateTier.roll(pos.m_121878_(), 0L, weights);
        // The chest's own facing is tried first for the opening.
        Direction authored = old.m_61138_(ChestBlock.f_51478_)
                ? old.m_61143_(ChestBlock.f_51478_) : Direction.NORTH;
        if (place(pos, tier, openFacing(pos, authored), touched)) chestsConverted++;
    }

    private void convertBarrel(BlockPos pos, Set<Long> touched) {
        CrateTier tier = CrateTier.roll(pos.m_121878_(), 0L, weights);
        // Barrels have no horizontal facing to reuse: derive one from a cheap hash of
        // the packed pos so crates scatter instead of all facing the same way.
        int rand = (int) ((pos.m_121878_() * 2654435761L) >>> 28);
        Direction preferred = facingForRotation(Math.floorMod(rand, 16));
        if (place(pos, tier, openFacing(pos, preferred), touched)) barrelsConverted++;
    }

    /** Place a crate chest facing {@code facing}, with a small per-position rotation jitter. */
    private boolean place(BlockPos pos, CrateTier tier, Direction facing, Set<Long> touched) {
        // Shifting right by 33 leaves 31 bits, a non-negative int. floorMod 3 minus 1 gives -1, 0
        // or +1 rotation steps.
        int jitter = Math.floorMod((int) ((pos.m_121878_() * 2685821657736338717L) >>> 33), 3) - 1;
        // Uses the yaw of the opposite direction. The wrap keeps the value in 0..15: rotation 0
        // with jitter -1 becomes 15.
        int rotation = Math.floorMod(CrateBlock.rotationFromYaw(facing.m_122424_().m_122435_()) + jitter, 16);
        BlockState crate = ModBlocks.CRATE_CHEST.get().m_49966_()
                .m_61124_(HorizontalDirectionalBlock.f_54117_, facing)
                .m_61124_(CrateBlock.ROTATION, rotation)
                .m_61124_(CrateBlock.TIER, tier.ordinal());
        // Returns false when the position is outside the interior or the write threw. Callers
        // count only successful writes.
        return setBlock(pos, crate, touched);
    }

    /**
     * Face the first neighbour that is not a solid block, trying the preferred
     * side, then its opposite, then the two sides beside it. With no open side
     * the preferred facing stands.
     */
    private Direction openFacing(BlockPos pos, Direction preferred) {
        Direction[] order = {preferred, preferred.m_122424_(), preferred.m_122427_(), preferred.m_122428_()};
        for (Direction dir : order) {
            BlockPos front = pos.m_121945_(dir);
            // A neighbour that fails the first check is passed over without reading its state, and
            // so is a solid one.
            if (level.m_46749_(front) && !level.m_8055_(front).m_60804_(level, front)) {
                return dir;
            }
        }
        return preferred;
    }

    /**
     * Upgrade an existing crate barrel to a crate chest. Its rotation, tier and
     * any variant stored on its block entity are carried over.
     */
    @SuppressWarnings("deprecation")
    private void upgradeCrateBarrel(BlockPos pos, BlockState old, Set<Long> touched) {
        // Missing properties default to rotation 0 and tier 0.
        int rotation = old.m_61138_(CrateBlock.ROTATION) ? old.m_61143_(CrateBlock.ROTATION) : 0;
        int tier = old.m_61138_(CrateBlock.TIER) ? old.m_61143_(CrateBlock.TIER) : 0;
        int variantTier = -1, variantMetal = -1;
        String variantSkin = "";
        // The block entity is read before the write, because replacing the block replaces it.
        if (level.m_7702_(pos) instanceof CrateBlockEntity be) {
            variantTier = be.variantTier();
            variantMetal = be.variantMetal();
            variantSkin = be.variantSkin();
        }
        // Keep the barrel's orientation, but re-aim it at open air if the
        // side it opens onto is wedged into a wall (see openFacing).
        Direction facing = openFacing(pos, facingForRotation(rotation));
        // Rotation is recomputed from the chosen facing, with no jitter, so the barrel's own
        // 16-step rotation snaps to that facing.
        BlockState crate = ModBlocks.CRATE_CHEST.get().m_49966_()
                .m_61124_(HorizontalDirectionalBlock.f_54117_, facing)
                .m_61124_(CrateBlock.ROTATION, CrateBlock.rotationFromYaw(facing.m_122424_().m_122435_()))
                .m_61124_(CrateBlock.TIER, tier);
        if (!setBlock(pos, crate, touched)) return;
        // -1 and an empty skin mean no variant. A metal value on its own does not trigger the
        // copy.
        if (variantTier >= 0 || !variantSkin.isEmpty()) {
            if (level.m_7702_(pos) instanceof CrateBlockEntity be) {
                be.setVariant(variantTier, variantMetal, variantSkin);
            }
        }
        crateBarrelsUpgraded++;
    }

    private static Direction facingForRotation(int rotation) {
        // 16 steps of 22.5 degrees make a full turn, so rotation 4 is 90 degrees.
        return Direction.m_122364_(rotation * 22.5);
    }

    private boolean insideBarrier(BlockPos pos) {
        return pos.m_123341_() >= interiorXMin && pos.m_123341_() <= interiorXMax
                && pos.m_123343_() >= interiorZMin && pos.m_123343_() <= interiorZMax
                && pos.m_123342_() >= interiorYMin && pos.m_123342_() <= interiorYMax;
    }

    private boolean setBlock(BlockPos pos, BlockState state, Set<Long> touched) {
        // Every write in this task goes through here, which is what keeps writes inside the
        // interior.
        if (!insideBarrier(pos)) return false;
        try {
            level.m_7731_(pos.m_7949_(), state, WRITE_FLAG);
            // A chunk is recorded only after a write that returned normally.
            touched.add(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private List<Long> forceRegion(Region region) {
        List<Long> forced = new ArrayList<>();
        for (int cx = region.minX >> 4; cx <= region.maxX >> 4; cx++) {
            for (int cz = region.minZ >> 4; cz <= region.maxZ >> 4; cz++) {
                // Only chunks for which this call returned true are recorded, so release skips any
                // chunk not added here.
                if (level.m_8602_(cx, cz, true)) {
                    forced.add(ChunkPos.m_45589_(cx, cz));
                }
            }
        }
        return forced;
    }

    /** Resend changed chunks to tracking players and release the chunks this region forced. */
    private void resendAndRelease(Set<Long> touched, List<Long> forced) {
        // Resending happens before release, so the chunks are still held while packets are built.
        for (long key : touched) {
            resendChunk(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key));
        }
        for (long key : forced) {
            level.m_8602_(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key), false);
        }
    }

    private void resendChunk(int cx, int cz) {
        try {
            ServerChunkCache source = level.m_7726_();
            List<ServerPlayer> tracking = source.f_8325_.m_183262_(new ChunkPos(cx, cz), false);
            // No packet is built for a chunk nobody is tracking.
            if (tracking == null || tracking.isEmpty()) return;
            LevelChunk chunk = level.m_6325_(cx, cz);
            ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(chunk, source.m_7827_(), null, null);
            for (ServerPlayer p : tracking) p.f_8906_.m_9829_(packet);
        } catch (Throwable ignored) {
            // Best-effort: a failed resend only leaves clients with stale chunk data.
        }
    }

    private void complete() {
        // Set first, so ticks after completion return true at once and completion runs only once.
        done = true;
        // Mark the layout crated before running the callback.
        layout.crated = true;
        if (onComplete != null) {
            // A failing callback is logged and swallowed, so the summary line is still written.
            try { onComplete.run(); } catch (Throwable t) {
                Shuruis_dmz_dungeons.LOGGER.warn("[{}] Floor {} crate onComplete failed ({}).",
                        "dmz_ragnarok", floorNumber, t.toString());
            }
        }
        Shuruis_dmz_dungeons.LOGGER.info("[{}] Floor {} crate conversion: scanned {} block(s) across {} room region(s); "
                        + "converted {} of {} chest(s) (chestChance={}%) and {} of {} barrel(s) (barrelChance={}%) to "
                        + "crate chests, removed {} chest(s) the share did not pick, and upgraded {} leftover crate "
                        + "barrel(s).",
                "dmz_ragnarok", floorNumber, blocksScanned, regions.size(),
                chestsConverted, chestsSeen, chestChancePercent,
                barrelsConverted, barrelsSeen, barrelChancePercent,
                chestsRemoved, crateBarrelsUpgraded);
    }

    @Override public void abort() {
    }
}
