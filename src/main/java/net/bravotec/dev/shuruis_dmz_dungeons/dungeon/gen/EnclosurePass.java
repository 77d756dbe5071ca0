package net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.bravotec.dev.shuruis_dmz_dungeons.Shuruis_dmz_dungeons;

/**
 * Seals the outer faces of a floor's rooms so the floor forms a closed shell.
 *
 * <p>When the layout style seals outward, every cell face that has no occupied
 * neighbour cell has all of its passable blocks filled with the room's dominant
 * wall block. Openings larger than {@link #LOUD_SEAL_PER_FACE} are still sealed
 * but logged as suspicious.
 *
 * <p>A second phase then verifies that faces shared with a different room still
 * have a 3x3 passable opening, and the result is reported to
 * {@link ConnectivityAudit}. Progress is the fraction of cells processed over
 * both phases.
 */
public final class EnclosurePass implements BudgetedBuildTask {

    /** 18 = Block.UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE, no shape recompute on seal. */
    private static final int WRITE_FLAG = 18;

    /** Smallest clearance the door search must find between paired interiors. */
    private static final int MIN_OPEN = 3;

    /**
     * Openings larger than this on one face are sealed like any other, but
     * logged as a likely upstream palette/placement gap.
     */
    private static final int LOUD_SEAL_PER_FACE = 96;

    private final ServerLevel level;
    private final int floorNumber;
    private final BlockPos origin;
    private final DungeonRoomLayout layout;
    private final int budget;
    private final Runnable onComplete;
    private final int interiorXMin;
    private final int interiorXMax;
    private final int interiorZMin;
    private final int interiorZMax;
    private final int interiorYMin;
    private final int interiorYMax;

    /** Occupied cell keys, and the placement index that owns each. */
    private final Set<Long> occupied = new HashSet<>();
    private final Map<Long, Integer> owner = new HashMap<>();
    /** Flat list of (placement-index, gx,gy,gz) for the seal and verify phases. */
    private final List<Cell> cells = new ArrayList<>();

    /** Per-cell dominant solid wall block, filled lazily. */
    private final Map<Long, BlockState> dominantCache = new HashMap<>();

    private boolean hadLowerLevel;
    private final boolean sealOutward;

    private int phase; // 0 seal, 1 verify, 2 done
    private int cursor = 0;
    private boolean done = false;
    /** Ticks spent seal-waiting on the current cell; see {@link #MAX_WAIT_TICKS}. */
    private int waiting;
    /**
     * Most ticks a cell may wait for its chunks before the pass pulls them in the
     * slow way anyway (~30s at 20 tps).
     */
    private static final int MAX_WAIT_TICKS = 600;

    // -- diagnostics ----------------------------------------------------------
    private int adjacentPairs = 0;
    private int pairsPassed = 0;
    private int pairsFailed = 0;
    private final Set<Integer> levelBoundaries = new HashSet<>();
    private final Set<Integer> walkableBoundaries = new HashSet<>();
    private int sealedOpenings = 0;
    private int sealBlocks = 0;
    /** Writes refused because they landed on/outside the tight barrier box. */
    private int outOfBoundsBlocked = 0;

    /** One occupied grid cell and the placement that owns it. */
    private record Cell(int gx, int gy, int gz, int owner, String roomType) {}

    public EnclosurePass(MinecraftServer server, ServerLevel level, int floorNumber, BlockPos origin,
                         DungeonRoomLayout layout, int floorSize, int budget, Runnable onComplete) {
        this.level = level;
        this.floorNumber = floorNumber;
        this.origin = origin;
        this.layout = layout;
        // The floor of 1024 means verify, at 64 per cell, handles at least 16 cells per tick.
        this.budget = Math.max(1024, budget);
        this.onComplete = onComplete;

        LayoutStyle style = LayoutStyle.byName(layout.style, LayoutStyle.SPINE_AND_RIBS);
        this.sealOutward = style.sealsOutward();

        // Interior bounds sit one block inside the half-size and are inclusive. For example,
        // floorSize 64 at origin x 0 gives half 32 and x -31..31. Odd sizes round down (65 also
        // gives 32). A size of 0 or 1 gives a single column.
        int half = Math.max(1, floorSize / 2);
        this.interiorXMin = origin.m_123341_() - half + 1;
        this.interiorXMax = origin.m_123341_() + half - 1;
        this.interiorZMin = origin.m_123343_() - half + 1;
        this.interiorZMax = origin.m_123343_() + half - 1;
        this.interiorYMin = level.m_141937_();
        this.interiorYMax = level.m_151558_() - 2;

        // Styles that don't seal skip straight to verify. Progress then starts at half; for
        // example, with 10 cells, cursor 0 gives 10/20 = 0.5.
        this.phase = sealOutward ? 0 : 1;
        index(server);
    }

    private void index(MinecraftServer server) {
        int minGy = Integer.MAX_VALUE, maxGy = Integer.MIN_VALUE;
        for (int idx = 0; idx < layout.placements.size(); idx++) {
            GridPlacement p = layout.placements.get(idx);
            RoomTemplates.ParsedTemplate parsed = RoomTemplates.loadTemplate(server, p.templatePath);
            // A template that fails to load still claims its anchor cell as a 1x1 footprint.
            int cellsX = parsed == null ? 1 : GridModel.footprintCellsX(p.rotation, parsed.sizeX, parsed.sizeZ);
            int cellsZ = parsed == null ? 1 : GridModel.footprintCellsZ(p.rotation, parsed.sizeX, parsed.sizeZ);
            for (int dx = 0; dx < cellsX; dx++) {
                for (int dz = 0; dz < cellsZ; dz++) {
                    long key = GridModel.cellKey(p.gx + dx, p.gy, p.gz + dz);
                    occupied.add(key);
                    // If placements overlap, the later index owns the cell, but each placement
                    // still adds its own Cell entry, so the cell is processed more than once.
                    owner.put(key, idx);
                    cells.add(new Cell(p.gx + dx, p.gy, p.gz + dz, idx, p.roomType));
                }
            }
            minGy = Math.min(minGy, p.gy);
            maxGy = Math.max(maxGy, p.gy);
        }
        // An empty layout leaves minGy at MAX_VALUE and maxGy at MIN_VALUE, which gives false
        // here.
        this.hadLowerLevel = maxGy > minGy;
    }

    @Override
    public float progress() {
        // Each cell is visited once per phase, hence twice the count. Math.max avoids dividing by
        // zero when there are no cells.
        int total = Math.max(1, cells.size() * 2);
        int done;
        switch (phase) {
            case 0 -> done = Math.min(cursor, cells.size());
            case 1 -> done = cells.size() + Math.min(cursor, cells.size());
            default -> done = total;
        }
        return Math.min(1.0F, (float) done / total);
    }

    @Override
    public boolean tick() {
        if (done) {
            return true;
        }
        int budgetLeft = budget;
        // If verify finishes with budget to spare, the loop reaches the default branch and
        // completes in the same tick; otherwise completion happens on the next tick.
        while (budgetLeft > 0) {
            switch (phase) {
                case 0 -> {
                    if (cursor < cells.size()) {
                        Cell c = cells.get(cursor);
                        // Don't seal a cell's faces until the chunks around it are ready.
                        if (!chunksReadyForSeal(c)) {
                            // The cursor is not advanced, so the next tick retries the same cell;
                            // phase 0 never skips a cell whose chunks are still loading.
                            return false; // hold here until the region is warm
                        }
                        // At least 1 is charged even when a cell needs no writes, so the loop
                        // always ends. For example, with budget 1024 and fully closed cells, at
                        // most 1024 cells are sealed per tick.
                        budgetLeft -= Math.max(1, sealCell(c));
                        cursor++;
                    } else { phase = 1; cursor = 0; }
                }
                case 1 -> {
                    if (cursor < cells.size()) {
                        verifyCell(cells.get(cursor));
                        budgetLeft -= 64;
                        cursor++;
                    } else { phase = 2; }
                }
                default -> {
                    complete();
                    return true;
                }
            }
        }
        return false;
    }

    // -- seal ----------------------------------------------------------------

    /** True if the cell at (nx, ny, nz) is owned by a different placement than {@code c}. */
    private boolean isForeignNeighbour(Cell c, int nx, int ny, int nz) {
        Integer nb = owner.get(GridModel.cellKey(nx, ny, nz));
        // c.owner is an int, so nb is unboxed and compared by value, not by Integer identity;
        // indexes above the small boxed-value cache still compare correctly.
        return nb != null && nb != c.owner;
    }

    /**
     * Seal every passable block on each side face of the cell that has no
     * occupied neighbour cell.
     *
     * <p>Writes with {@link #WRITE_FLAG} (no shape recompute) and resends the
     * touched chunks once at the end instead of per block. The chunks around the
     * cell stay force-loaded while it is being sealed.
     *
     * @return block writes issued this cell (the work charged to the budget).
     */
    private int sealCell(Cell c) {
        int writes = 0;
        BlockPos cellMin = GridModel.cellMinCorner(origin, c.gx, c.gy, c.gz);
        // Same box as chunksReadyForSeal: one block before the cell and one past it. For cellMin x
        // = 32 this is x 31..48, which is chunk columns 1..3, so up to 3x3 chunks per cell.
        List<Long> forced = forceRegion(cellMin.m_123341_() - 1, cellMin.m_123343_() - 1,
                cellMin.m_123341_() + 16, cellMin.m_123343_() + 16);
        Set<Long> touched = new HashSet<>();
        // The finally block makes sure force-loads are released and written chunks are resent even
        // if a face seal throws.
        try {
            // Only faces with no occupied neighbour at all are sealed, so faces against the same
            // room or another room stay open. Top and bottom faces are never sealed.
            if (!occupied.contains(GridModel.cellKey(c.gx - 1, c.gy, c.gz))) {
                writes += sealFaceX(cellMin.m_123341_(), c, cellMin, "-X", touched);
            }
            if (!occupied.contains(GridModel.cellKey(c.gx + 1, c.gy, c.gz))) {
                // The +X and +Z faces are the cell's own last column (min + 15), so sealing never
                // writes into the neighbouring cell's space.
                writes += sealFaceX(cellMin.m_123341_() + 16 - 1, c, cellMin, "+X", touched);
            }
            if (!occupied.contains(GridModel.cellKey(c.gx, c.gy, c.gz - 1))) {
                writes += sealFaceZ(cellMin.m_123343_(), c, cellMin, "-Z", touched);
            }
            if (!occupied.contains(GridModel.cellKey(c.gx, c.gy, c.gz + 1))) {
                writes += sealFaceZ(cellMin.m_123343_() + 16 - 1, c, cellMin, "+Z", touched);
            }
        } finally {
            resendAndRelease(touched, forced);
        }
        return writes;
    }

    /** Close every open (passable) block of an X-plane, any height/column. */
    private int sealFaceX(int x, Cell c, BlockPos cellMin, String face, Set<Long> touched) {
        List<BlockPos> gaps = new ArrayList<>();
        for (int y = cellMin.m_123342_(); y < cellMin.m_123342_() + 16; y++) {
            for (int z = cellMin.m_123343_(); z < cellMin.m_123343_() + 16; z++) {
                BlockPos pos = new BlockPos(x, y, z);
                if (isPassable(pos)) {
                    gaps.add(pos);
                }
            }
        }
        return closeGaps(gaps, c, face, touched);
    }

    /** Close every open (passable) block of a Z-plane, any height/column. */
    private int sealFaceZ(int z, Cell c, BlockPos cellMin, String face, Set<Long> touched) {
        List<BlockPos> gaps = new ArrayList<>();
        for (int y = cellMin.m_123342_(); y < cellMin.m_123342_() + 16; y++) {
            for (int x = cellMin.m_123341_(); x < cellMin.m_123341_() + 16; x++) {
                BlockPos pos = new BlockPos(x, y, z);
                if (isPassable(pos)) {
                    gaps.add(pos);
                }
            }
        }
        return closeGaps(gaps, c, face, touched);
    }

    /** Fill a computed opening with the room's wall. Empty opening = no-op. */
    private int closeGaps(List<BlockPos> gaps, Cell c, String face, Set<Long> touched) {
        if (gaps.isEmpty()) {
            return 0;
        }
        // This only warns. For scale, a fully open face is 16 x 16 = 256 blocks, well above 96,
        // and it is still filled.
        if (gaps.size() > LOUD_SEAL_PER_FACE) {
            Shuruis_dmz_dungeons.LOGGER.warn(
                    "[{}] Floor {} enclosure: room '{}' had an enormous {}-block opening on its {} "
                            + "face at cell ({},{},{}). Sealing it anyway so the enclosed floor stays "
                            + "contained, but a whole open face usually means an upstream palette/placement "
                            + "gap; check the room's assets.",
                    "dmz_ragnarok", floorNumber, c.roomType, gaps.size(), face, c.gx, c.gy, c.gz);
        }
        // The dominant wall is looked up only when a face actually has gaps, so cells with closed
        // faces are never scanned.
        BlockState wall = dominantWall(c);
        int placed = 0;
        for (BlockPos pos : gaps) {
            if (setBlock(pos, wall, touched)) {
                placed++;
            }
        }
        // sealedOpenings counts faces that received at least one block; sealBlocks counts the
        // blocks themselves.
        if (placed > 0) {
            sealedOpenings++;
            sealBlocks += placed;
        }
        return placed;
    }

    /** Most common solid wall block on the cell's four side faces (cached), stone if none. */
    private BlockState dominantWall(Cell c) {
        long key = GridModel.cellKey(c.gx, c.gy, c.gz);
        BlockState cached = dominantCache.get(key);
        if (cached != null) {
            return cached;
        }
        BlockPos cellMin = GridModel.cellMinCorner(origin, c.gx, c.gy, c.gz);
        Map<BlockState, Integer> counts = new HashMap<>();
        int top = cellMin.m_123342_() + 16;
        int west = cellMin.m_123341_();
        int east = cellMin.m_123341_() + 16 - 1;
        int north = cellMin.m_123343_();
        int south = cellMin.m_123343_() + 16 - 1;
        // 16 heights x 16 positions x 4 faces gives 1024 samples. Each corner column lies on two
        // faces and is counted twice.
        for (int y = cellMin.m_123342_(); y < top; y++) {
            for (int i = 0; i < 16; i++) {
                tally(counts, new BlockPos(cellMin.m_123341_() + i, y, north));
                tally(counts, new BlockPos(cellMin.m_123341_() + i, y, south));
                tally(counts, new BlockPos(west, y, cellMin.m_123343_() + i));
                tally(counts, new BlockPos(east, y, cellMin.m_123343_() + i));
            }
        }
        BlockState best = Blocks.f_50069_.m_49966_();
        int bestCount = 0;
        for (Map.Entry<BlockState, Integer> e : counts.entrySet()) {
            // Strict > keeps the first entry seen when counts tie, and ties follow HashMap
            // iteration order.
            if (e.getValue() > bestCount) { bestCount = e.getValue(); best = e.getKey(); }
        }
        // The first call for a cell happens before any of its gaps are filled, so the cached
        // choice is not biased by seal blocks from earlier faces.
        dominantCache.put(key, best);
        return best;
    }

    private void tally(Map<BlockState, Integer> counts, BlockPos pos) {
        BlockState s = level.m_8055_(pos);
        if (isSolidWall(s, pos)) {
            counts.merge(s, 1, Integer::sum);
        }
    }

    private boolean isSolidWall(BlockState s, BlockPos pos) {
        return !s.m_60812_(level, pos).m_83281_() && s.m_60819_().m_76178_()
                && !s.m_60713_(Blocks.f_50375_);
    }

    // -- verify (audit reporting only) ----------------------------------------

    /**
     * For every face shared with a <i>different</i> cell-room (a door opening),
     * count it as a pair and report whether the sealed phase left a passable
     * opening across that face. On the floor/ceiling we also note the boundary
     * level so the audit can flag any level that is unreachable.
     */
    private void verifyCell(Cell c) {
        if (isForeignNeighbour(c, c.gx + 1, c.gy, c.gz)) {
            adjacentPairs++;
            // Only the +X, +Z and +Y sides are checked, so each shared face is counted once, from
            // the lower cell. Two rooms touching along two cells count as two pairs.
            if (hasGapX(c)) pairsPassed++; else pairsFailed++;
        }
        if (isForeignNeighbour(c, c.gx, c.gy, c.gz + 1)) {
            adjacentPairs++;
            if (hasGapZ(c)) pairsPassed++; else pairsFailed++;
        }
        if (isForeignNeighbour(c, c.gx, c.gy + 1, c.gz)) {
            adjacentPairs++;
            levelBoundaries.add(c.gy);
            if (hasGapY(c)) { pairsPassed++; walkableBoundaries.add(c.gy); } else pairsFailed++;
        }
    }

    /** Does the +X face of cell {@code c} have a 3x3 passable run (doorway)? */
    private boolean hasGapX(Cell c) {
        int boundaryX = origin.m_123341_() + (c.gx + 1) * 16;
        int cellMinY = origin.m_123342_() + c.gy * 16;
        int cellMinZ = origin.m_123343_() + c.gz * 16;
        boolean[][] pass = new boolean[16][16];
        for (int dz = 0; dz < 16; dz++) {
            for (int dy = 0; dy < 16; dy++) {
                int y = cellMinY + dy, z = cellMinZ + dz;
                // Both sides of the boundary must be passable: boundaryX - 1 is c's last column
                // and boundaryX is the neighbour's first. The grid is indexed [dz][dy].
                pass[dz][dy] = isPassable(boundaryX - 1, y, z) && isPassable(boundaryX, y, z);
            }
        }
        return hasWindow(pass);
    }

    /** 3x3 passable window anywhere on a Z face. */
    private boolean hasGapZ(Cell c) {
        int boundaryZ = origin.m_123343_() + (c.gz + 1) * 16;
        int cellMinY = origin.m_123342_() + c.gy * 16;
        int cellMinX = origin.m_123341_() + c.gx * 16;
        boolean[][] pass = new boolean[16][16];
        for (int dx = 0; dx < 16; dx++) {
            for (int dy = 0; dy < 16; dy++) {
                int y = cellMinY + dy, x = cellMinX + dx;
                pass[dx][dy] = isPassable(x, y, boundaryZ - 1) && isPassable(x, y, boundaryZ);
            }
        }
        return hasWindow(pass);
    }

    /** 3x3 passable window anywhere across the cell's top face. */
    private boolean hasGapY(Cell c) {
        int lowerBase = origin.m_123342_() + c.gy * 16;
        // ya is the top layer of the lower cell and yb is the bottom layer of the upper cell.
        int ya = lowerBase + 16 - 1, yb = lowerBase + 16;
        int cellMinX = origin.m_123341_() + c.gx * 16;
        int cellMinZ = origin.m_123343_() + c.gz * 16;
        boolean[][] pass = new boolean[16][16];
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = cellMinX + dx, z = cellMinZ + dz;
                pass[dx][dz] = isPassable(x, ya, z) && isPassable(x, yb, z);
            }
        }
        return hasWindow(pass);
    }

    /**
     * On a 16x16 grid there are 14 x 14 = 196 candidate 3x3 windows. The search returns on the
     * first window that is fully passable.
     */
    private static boolean hasWindow(boolean[][] pass) {
        for (int a = 0; a <= pass.length - MIN_OPEN; a++) {
            for (int b = 0; b <= pass[a].length - MIN_OPEN; b++) {
                boolean all = true;
                for (int da = 0; da < MIN_OPEN && all; da++) {
                    for (int db = 0; db < MIN_OPEN && all; db++) {
                        if (!pass[a + da][b + db]) all = false;
                    }
                }
                if (all) return true;
            }
        }
        return false;
    }

    private void complete() {
        done = true;
        // This is set before the callback and also when the seal phase was skipped entirely.
        layout.sealed = true;
        if (onComplete != null) {
            // A failing callback is logged and swallowed, so the audit report below still runs.
            try {
                onComplete.run();
            } catch (Throwable t) {
                Shuruis_dmz_dungeons.LOGGER.warn(
                        "[{}] Floor {} enclosure onComplete failed ({}).",
                        "dmz_ragnarok", floorNumber, t.toString());
            }
        }
        // With several levels, every boundary level that has a foreign neighbour above it must
        // have at least one walkable face. If no such boundary was recorded, the result is false.
        boolean lowerReachable = !hadLowerLevel
                || (!levelBoundaries.isEmpty() && walkableBoundaries.containsAll(levelBoundaries));
        ConnectivityAudit.reportEnclosure(level, layout.style, adjacentPairs, pairsPassed, pairsFailed,
                0, sealedOpenings, sealBlocks, hadLowerLevel, lowerReachable);
        if (outOfBoundsBlocked > 0) {
            // The barrier is meant to make this impossible, so being hit is a
            // real bug worth surfacing: writing here would have torn the barrier
            // or touched the void.
            Shuruis_dmz_dungeons.LOGGER.error(
                    "[{}] Floor {} enclosure refused {} write(s) that fell on or outside the barrier box. "
                            + "The pass should never reach the barrier; this is a bug, but the barrier and the void were left intact.",
                    "dmz_ragnarok", floorNumber, outOfBoundsBlocked);
        }
    }

    @Override
    public void abort() {}

    private boolean isPassable(BlockPos pos) {
        return ConnectivityAudit.isPassable(level, pos);
    }

    private boolean isPassable(int x, int y, int z) {
        return ConnectivityAudit.isPassable(level, new BlockPos(x, y, z));
    }

    /**
     * True if {@code pos} is strictly inside the tight barrier box - the only
     * blocks enclosure may ever write. A write that fails this test is dropped.
     */
    private boolean insideBarrier(BlockPos pos) {
        return pos.m_123341_() >= interiorXMin && pos.m_123341_() <= interiorXMax
                && pos.m_123343_() >= interiorZMin && pos.m_123343_() <= interiorZMax
                && pos.m_123342_() >= interiorYMin && pos.m_123342_() <= interiorYMax;
    }

    /** Raw, no-neighbor block write (the seal pass must not cascade). */
    private boolean setBlock(BlockPos pos, BlockState state, Set<Long> touched) {
        if (!insideBarrier(pos)) {
            outOfBoundsBlocked++;
            return false;
        }
        try {
            level.m_7731_(pos, state, WRITE_FLAG);
            // Only successful writes mark a chunk for resend. Refused or thrown writes add
            // nothing.
            touched.add(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // -- chunk readiness -------------------------------------------------------

    /**
     * True once the chunks around cell {@code c} are ready. If any are still
     * loading, request them and return false so {@link #tick} stops here. After
     * {@link #MAX_WAIT_TICKS} of waiting the pass proceeds anyway and the chunks
     * are force-loaded by the seal.
     */
    private boolean chunksReadyForSeal(Cell c) {
        BlockPos cellMin = GridModel.cellMinCorner(origin, c.gx, c.gy, c.gz);
        // Warm every chunk the seal can write into - the one-block outside band as
        // well as the cell - matching the force-load region that follows.
        int x0 = cellMin.m_123341_() - 1;
        int z0 = cellMin.m_123343_() - 1;
        int x1 = cellMin.m_123341_() + 16;
        int z1 = cellMin.m_123343_() + 16;
        boolean allReady = true;
        // The >> 4 shift floors negative coordinates, so x0 = -1 maps to chunk -1, not 0.
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) {
            for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
                if (!ChunkWarmup.ready(level, cx, cz)) {
                    ChunkWarmup.request(level, cx, cz);
                    allReady = false;
                }
            }
        }
        if (allReady) {
            waiting = 0;
            return true;
        }
        // Post-increment: the check sees 0..599, so a cell is held for 600 ticks and proceeds on
        // the 601st call. The counter is shared by all cells but is reset whenever a cell becomes
        // ready or is forced through.
        if (waiting++ < MAX_WAIT_TICKS) {
            return false; // nothing can start writing until this cell is whole
        }
        // Too long a wait. Pull the chunks in for real so the seal can proceed
        // instead of wedging the floor forever.
        Shuruis_dmz_dungeons.LOGGER.warn(
                "[Dungeon] floor {} enclosure chunks around cell ({},{},{}) did not warm up in {} ticks; "
                        + "loading them the slow way", floorNumber,
                c.gx, c.gy, c.gz, MAX_WAIT_TICKS);
        waiting = 0;
        return true;
    }

    /**
     * Force-load every chunk landing in the given world-XZ box, returning the ones
     * newly added so {@link #resendAndRelease} can put them back.
     */
    private List<Long> forceRegion(int x0, int z0, int x1, int z1) {
        List<Long> forced = new ArrayList<>();
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) {
            for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
                if (level.m_8602_(cx, cz, true)) {
                    forced.add(ChunkPos.m_45589_(cx, cz));
                }
            }
        }
        return forced;
    }

    /**
     * Send each touched chunk to its trackers, then release the seal region's
     * force-loads.
     */
    private void resendAndRelease(Set<Long> touched, List<Long> forced) {
        for (long key : touched) {
            resendChunk(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key));
        }
        // Resending runs first, while the region is still force-loaded, and releasing comes after.
        for (long key : forced) {
            level.m_8602_(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key), false);
        }
    }

    private void resendChunk(int cx, int cz) {
        try {
            ServerChunkCache source = level.m_7726_();
            var tracking = source.f_8325_.m_183262_(new ChunkPos(cx, cz), false);
            if (tracking == null || tracking.isEmpty()) {
                return; // no client watches it - nothing to send
            }
            LevelChunk chunk = level.m_6325_(cx, cz);
            ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(
                    chunk, source.m_7827_(), null, null);
            for (ServerPlayer p : tracking) {
                p.f_8906_.m_9829_(packet);
            }
        } catch (Throwable ignored) {
            // best-effort send; never fails the pass
        }
    }
}
