/*
 * Lays a ground layer under one dungeon floor's walking level, one chunk of the square footprint
 * at a time, skipping columns whose 16-block grid cell holds a room. The constructor fixes the
 * bounds and the occupied cells. Each tick then spends the budget on columns, beginning a chunk
 * only once ChunkWarmup reports it ready or the wait limit runs out. A chunk is flagged while its
 * columns are worked, and is re-sent to tracking players and unflagged when the next chunk begins
 * or the pass ends.
 */
package net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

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
 * Ground pass for a floor. Walks every column of the footprint, one chunk at a
 * time within a per-tick budget, and skips the columns that lie in a grid cell
 * holding a placement. A column with nothing solid below the walking level gets
 * a cap of the theme's floor block; when the floor stands on a raised anchor,
 * the gap down to the ground found below is filled instead. Fluid in the two
 * blocks at the walking level is cleared.
 */
public final class GroundPlaneTask implements BudgetedBuildTask {

    private static final int WRITE_FLAG = 18;
    /**
     * How far below the walking level the ground search reaches.
     */
    private static final int MAX_RAISE = 96;
    /**
     * Layers written under a column when no ground is found in range.
     */
    private static final int CAP_THICKNESS = 3;
    /**
     * Rows, from the walking level up, that are cleared of fluid.
     */
    private static final int DRAIN_HEIGHT = 2;

    private final ServerLevel level;
    private final int floorNumber;
    private final BlockState floorBlock;
    private final int budget;
    private final Runnable onComplete;

    /**
     * Packed grid-cell keys, built by cellKey, of every cell covered by a placement.
     */
    private final Set<Long> occupied = new HashSet<>();
    private final int originX, originY, originZ;
    private final int xMin, xMax, zMin, zMax;
    private final int cxMin, cxMax, czMin, czMax;
    private final int chunkCount;
    private final boolean onRealGround;

    /**
     * Row-major index of the next chunk to begin; cursor indexes the columns of the chunk now
     * being worked.
     */
    private int chunkIndex = 0;
    private int cursor = 0;
    private List<BlockPos> currentColumns = new ArrayList<>();
    private long forcedChunk = Long.MIN_VALUE;
    private boolean hasForced = false;
    private boolean done = false;
    private int covered = 0;
    private int waiting = 0;
    private static final int MAX_WAIT_TICKS = 600;

    public GroundPlaneTask(ServerLevel level, int floorNumber, BlockPos origin,
                           DungeonRoomLayout layout, int size, String theme,
                           int budget, Runnable onComplete) {
        this.level = level;
        this.floorNumber = floorNumber;
        this.floorBlock = themeFloor(theme);
        // Any budget below 1024 is raised to 1024.
        this.budget = Math.max(1024, budget);
        this.onComplete = onComplete;

        this.originX = origin.m_123341_();
        this.originY = origin.m_123342_();
        this.originZ = origin.m_123343_();
        // An origin well above the world floor is taken to stand on real terrain.
        this.onRealGround = originY > level.m_141937_() + 80;

        // The footprint is inclusive, so size 40 gives half 20 and spans 41 blocks each way.
        int half = Math.max(1, size / 2);
        this.xMin = originX - half;
        this.xMax = originX + half;
        this.zMin = originZ - half;
        this.zMax = originZ + half;
        // The arithmetic shift floors negative coordinates, so block -1 lands in chunk -1.
        this.cxMin = xMin >> 4;
        this.cxMax = xMax >> 4;
        this.czMin = zMin >> 4;
        this.czMax = zMax >> 4;
        // For example, xMin -20 and xMax 20 give chunk columns -2..1, four wide; with the same in
        // Z that is 16 chunks.
        this.chunkCount = Math.max(1, (cxMax - cxMin + 1) * (czMax - czMin + 1));

        if (layout != null) {
            for (GridPlacement p : layout.placements) {
                // Every cell of a room's footprint is occupied, not only its anchor cell.
                RoomTemplates.ParsedTemplate parsed = RoomTemplates.loadTemplate(level.m_7654_(), p.templatePath);
                // A template that fails to load counts as a single cell.
                int cellsX = parsed == null ? 1 : GridModel.footprintCellsX(p.rotation, parsed.sizeX, parsed.sizeZ);
                int cellsZ = parsed == null ? 1 : GridModel.footprintCellsZ(p.rotation, parsed.sizeX, parsed.sizeZ);
                for (int dx = 0; dx < cellsX; dx++)
                    for (int dz = 0; dz < cellsZ; dz++) occupied.add(cellKey(p.gx + dx, p.gz + dz));
            }
        }
    }

    private static long cellKey(int gx, int gz) {
        // gz is masked to its low 32 bits so a negative gz cannot set the bits holding gx; gz -1
        // touches only the low half.
        return ((long) gx << 32) | (gz & 0xFFFFFFFFL);
    }

    @Override
    public float progress() {
        // Counts chunks begun, not finished, so it reads 1 once the last chunk starts.
        return Math.min(1f, (float) chunkIndex / chunkCount);
    }

    @Override
    public boolean tick() {
        if (done) return true;
        int left = budget;
        while (left > 0) {
            // The first tick arrives here with an empty list, so chunk 0 begins before any column
            // is worked; chunk changes cost no budget.
            if (cursor >= currentColumns.size()) {
                finishCurrentChunk();
                if (chunkIndex >= chunkCount) {
                    complete();
                    return true;
                }
                // On false, chunkIndex stays put and the same chunk is tried again next tick; the
                // repeat finishCurrentChunk call does nothing because nothing is flagged.
                if (!beginChunk(chunkIndex)) return false;
                chunkIndex++;
                continue;
            }
            left -= coverColumn(currentColumns.get(cursor++));
        }
        return false;
    }

    private int coverColumn(BlockPos column) {
        int x = column.m_123341_(), z = column.m_123343_();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();

        m.m_122178_(x, originY - 1, z);
        // A solid block directly under the walking level means nothing to do: cost 1, no drain,
        // not counted.
        if (isSolid(m)) return 1;

        int floorLimit = Math.max(level.m_141937_(), originY - MAX_RAISE);
        int groundDepth = -1;
        // The search starts two below the walking level because the block just below was already
        // found open.
        for (int y = originY - 2; y >= floorLimit; y--) {
            m.m_122178_(x, y, z);
            if (isSolid(m)) { groundDepth = originY - y; break; }
        }

        int fillTo;
        // No ground in range: the column is capped CAP_THICKNESS deep.
        if (groundDepth < 0) {
            fillTo = CAP_THICKNESS;
        } else {
            // With real ground found, the gap is left alone; only void columns get a cap.
            if (onRealGround) return 1;
            // With origin Y 100 and ground at 95, depth is 5 and Y 99 down to 96 are filled,
            // closing the gap onto the ground.
            fillTo = groundDepth - 1;
        }

        int written = 0;
        for (int d = 1; d <= fillTo; d++) {
            m.m_122178_(x, originY - d, z);
            // Solid blocks inside the filled range are kept.
            if (!isSolid(m)) {
                setBlock(m.m_7949_(), floorBlock);
                written++;
            }
        }
        for (int d = 0; d < DRAIN_HEIGHT; d++) {
            m.m_122178_(x, originY + d, z);
            if (!level.m_8055_(m).m_60819_().m_76178_()) {
                setBlock(m.m_7949_(), Blocks.f_50016_.m_49966_());
            }
        }
        covered++;
        // Cost counts written blocks, at least 1, plus the drain rows; a fresh three-layer cap
        // costs 5.
        return Math.max(1, written) + DRAIN_HEIGHT;
    }

    private boolean isSolid(BlockPos pos) {
        try {
            // A block counts as solid when its collision shape is not empty; any error counts as
            // solid, which ends a search and blocks a write there.
            return !level.m_8055_(pos).m_60812_(level, pos).m_83281_();
        } catch (Throwable ignored) {
            return true;
        }
    }

    private void setBlock(BlockPos pos, BlockState state) {
        try {
            // The write is skipped when the same block is already in place.
            if (!level.m_8055_(pos).m_60713_(state.m_60734_())) {
                level.m_7731_(pos, state, WRITE_FLAG);
            }
        } catch (Throwable ignored) {
        }
    }

    private boolean beginChunk(int index) {
        int span = cxMax - cxMin + 1;
        // With a span of 4, index 6 gives cx = cxMin + 2 and cz = czMin + 1.
        int cx = cxMin + (index % span);
        int cz = czMin + (index / span);

        if (!ChunkWarmup.ready(level, cx, cz)) {
            // The post-increment allows 600 waiting ticks; on the next the chunk is loaded anyway
            // with a warning. The counter is reset for each chunk that begins.
            if (waiting++ < MAX_WAIT_TICKS) {
                ChunkWarmup.request(level, cx, cz);
                return false;
            }
            Shuruis_dmz_dungeons.LOGGER.warn("[Dungeon] floor {} ground chunk {},{} did not warm up in {} ticks; loading it the slow way",
                    floorNumber, cx, cz, MAX_WAIT_TICKS);
        }
        waiting = 0;
        loadChunk(index, cx, cz);
        return true;
    }

    private void loadChunk(int index, int cx, int cz) {
        currentColumns = new ArrayList<>();
        cursor = 0;
        // Clamps the chunk's 16-block range to the footprint.
        int bx0 = Math.max(xMin, cx << 4), bx1 = Math.min(xMax, (cx << 4) + 15);
        int bz0 = Math.max(zMin, cz << 4), bz1 = Math.min(zMax, (cz << 4) + 15);
        if (bx0 > bx1 || bz0 > bz1) {
            return;
        }
        for (int x = bx0; x <= bx1; x++) {
            for (int z = bz0; z <= bz1; z++) {
                // Grid cells are 16 blocks wide, measured from the origin; floorDiv puts origin X
                // - 1 in cell -1, not 0.
                int gx = Math.floorDiv(x - originX, 16);
                int gz = Math.floorDiv(z - originZ, 16);
                if (occupied.contains(cellKey(gx, gz))) continue;
                currentColumns.add(new BlockPos(x, originY, z));
            }
        }
        // Only a chunk with columns to work is flagged, and only a successful call is recorded for
        // later release.
        if (!currentColumns.isEmpty() && level.m_8602_(cx, cz, true)) {
            forcedChunk = ChunkPos.m_45589_(cx, cz);
            hasForced = true;
        }
    }

    private void finishCurrentChunk() {
        // Re-sends the chunk just worked so clients see the new blocks, then drops the flag.
        if (!hasForced) return;
        int cx = ChunkPos.m_45592_(forcedChunk), cz = ChunkPos.m_45602_(forcedChunk);
        resendChunk(cx, cz);
        level.m_8602_(cx, cz, false);
        hasForced = false;
    }

    private void complete() {
        done = true;
        finishCurrentChunk();
        Shuruis_dmz_dungeons.LOGGER.info("[{}] Floor {} ground pass filled {} column(s) at the walking level (Y {}); floor stands on {}.",
                "dmz_ragnarok", floorNumber, covered, originY,
                onRealGround ? "real ground, so only void columns were capped" : "a raised anchor, so gaps under it were filled");
        if (onComplete != null) {
            // A failing callback is logged; the task still reports done.
            try { onComplete.run(); } catch (Throwable t) {
                Shuruis_dmz_dungeons.LOGGER.warn("[{}] Floor {} ground pass onComplete failed ({}).",
                        "dmz_ragnarok", floorNumber, t.toString());
            }
        }
    }

    @Override
    public void abort() {
        // Drops the flag without re-sending the chunk or marking the task done.
        if (hasForced) {
            level.m_8602_(ChunkPos.m_45592_(forcedChunk), ChunkPos.m_45602_(forcedChunk), false);
            hasForced = false;
        }
    }

    private void resendChunk(int cx, int cz) {
        try {
            ServerChunkCache source = level.m_7726_();
            @SuppressWarnings("deprecation")
            List<ServerPlayer> tracking = source.f_8325_.m_183262_(new ChunkPos(cx, cz), false);
            // A chunk no player tracks is not sent.
            if (tracking == null || tracking.isEmpty()) return;
            LevelChunk chunk = level.m_6325_(cx, cz);
            ClientboundLevelChunkWithLightPacket packet =
                    new ClientboundLevelChunkWithLightPacket(chunk, source.m_7827_(), null, null);
            for (ServerPlayer p : tracking) p.f_8906_.m_9829_(packet);
        } catch (Throwable ignored) {
        }
    }

    private static BlockState themeFloor(String theme) {
        // Theme matching ignores case; a null or unknown theme takes the default block.
        String t = theme == null ? "" : theme.toUpperCase(Locale.ROOT);
        return switch (t) {
            case "OVERWORLD" -> Blocks.f_50440_.m_49966_();
            case "NETHER" -> Blocks.f_50134_.m_49966_();
            case "END" -> Blocks.f_50259_.m_49966_();
            case "OTHERWORLD" -> Blocks.f_50333_.m_49966_();
            case "NAMEK" -> Blocks.f_152544_.m_49966_();
            case "KAIO", "KAI" -> Blocks.f_50291_.m_49966_();
            case "STONY" -> Blocks.f_50470_.m_49966_();
            default -> Blocks.f_50069_.m_49966_();
        };
    }
}
