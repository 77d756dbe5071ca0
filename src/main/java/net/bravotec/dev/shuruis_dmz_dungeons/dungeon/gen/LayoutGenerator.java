package net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.bravotec.dev.shuruis_dmz_dungeons.Shuruis_dmz_dungeons;

/**
 * Builds a {@link DungeonRoomLayout} for a floor by placing room templates on a grid of cells.
 *
 * <p><b>Layouts:</b></p>
 * <ul>
 *   <li><b>Prison Complex (SPINE_AND_RIBS)</b> — 2–4 stacked levels, each a {@code main_corridor}
 *   spine with a rib of {@code corridor} pieces on both sides of every segment, capped by
 *   {@code corridor_end}; one rib per level ends in the level's end room instead. Levels are joined
 *   by {@code chain_upper}/{@code chain_lower}.</li>
 *   <li><b>Promenade (ROADS_AND_BUILDINGS)</b> — a main road with turns, a side road from a
 *   crossroads to the vine rune, a ramparts tower at the main road's end, and overground buildings
 *   (some with underground parts) along the roads and scattered across the map.</li>
 *   <li><b>Insufferable Crypt (INSUFFERABLE_CRYPT)</b> — stacked levels, each a
 *   {@code prison/main_corridor} run with {@code prison/cell} branches on random sides, joined by
 *   chains and turning to a new heading per level; the lowest level ends in the boss room.</li>
 * </ul>
 *
 * <p>Pieces that can't be placed are skipped and logged. After generation the layout is
 * <b>centred</b> on (0,0), placements outside the grid radius are dropped, and rooms not reachable
 * from the entrance are dropped.</p>
 */
public final class LayoutGenerator {

    /** Grid-radius bounds (cells). */
    private static final int MIN_GRID_RADIUS = 2;
    /** Absolute ceiling on a floor's grid radius. */
    private static final int HARD_MAX_GRID_RADIUS = 34;
    /** Multi-level layout bounds (stacked levels). */
    private static final int MIN_LEVELS = 2;
    /** Stacked-level ceiling. */
    private static final int HARD_MAX_LEVELS = 4;
    /** Prison: bounds on the number of main corridor segments per spine. */
    private static final int MIN_SPINE = 3, MAX_SPINE = 6;
    /** Prison: longest ordinary rib, in corridor pieces. */
    private static final int MAX_RIB = 3;
    /** Results of {@link #reserveBlocker}. */
    private static final int BLOCK_NONE = 0, BLOCK_OVERLAP = 2;

    /**
     * Cells from the centre on each axis, so after centring the map spans 2 * gridRadius + 1
     * cells.
     */
    private final int gridRadius;

    // --- pool paths ---
    private static final String P_SPAWN = "prison/spawn";
    private static final String P_MAIN = "prison/main_corridor", P_MAIN_END = "prison/main_corridor_end";
    private static final String P_RIB = "prison/corridor", P_RIB_END = "prison/corridor_end";
    private static final String P_CHAIN_UPPER = "prison/chain_upper", P_CHAIN_LOWER = "prison/chain_lower";
    private static final String P_END = "prison/end", P_END_SEWERS = "prison/end_sewers";
    private static final String P_CELL = "prison/cell";              // crypt side cells
    // Promenade: path pieces.
    private static final String R_STRAIGHT = "promenade/path/straight", R_TURN = "promenade/path/turn";
    private static final String R_CROSS = "promenade/path/crossroads";
    private static final String R_BUILDING = "promenade/path/building";
    private static final String R_HALF = "promenade/path/half";
    // Promenade: building pieces and landmarks.
    private static final String R_OVERGROUND = "promenade/overground";
    private static final String R_OVERGROUND_END = "promenade/overground_end";
    private static final String R_OVERGROUND_BASE = "promenade/overground_base";
    private static final String R_OVERGROUND_ELEVATOR = "promenade/overground_elevator";
    private static final String R_UNDERGROUND = "promenade/underground";
    private static final String R_UNDERGROUND_END = "promenade/underground_end";
    private static final String R_RAMPARTS_TOWER = "promenade/ramparts_tower";
    private static final String R_VINE_RUNE = "promenade/special/vine_rune";
    private static final String R_SPAWN = "promenade/spawn";
    private static final String R_CROSSROADS_POST = "promenade/path/crossroads_post";
    private static final String R_VINE_RUNE_POST = "promenade/path/post/vine_rune";
    private static final String R_BEFORE_CROSSROADS_POST = "promenade/path/post/before_crossroads";
    private static final String R_AFTER_CROSSROADS_POST = "promenade/path/post/after_crossroads";
    // Insufferable Crypt spawn and boss room.
    private static final String CR_SPAWN = "insufferable_crypt/spawn", CR_BOSS = "insufferable_crypt/boss_room";

    /** All four quarter-turn rotations. */
    private static final Rotation[] FACING_ROTATIONS = {
            Rotation.NONE, Rotation.CLOCKWISE_90, Rotation.CLOCKWISE_180, Rotation.COUNTERCLOCKWISE_90};

    private final MinecraftServer server;
    private final BlockPos origin;
    private final RandomSource random;
    /**
     * Holds cell keys from GridModel.cellKey for every reserved footprint cell, in pre-centring
     * coordinates. center() does not rewrite them, so only build-phase checks may read this set.
     */
    private final Set<Long> used = new HashSet<>();
    private final List<GridPlacement> out = new ArrayList<>();
    /** Per-generation caches. */
    private final Map<String, RoomTemplates.Pool> poolCache = new HashMap<>();
    /**
     * Keyed by identity because center() moves placements in place with translate. An identity
     * map's lookups do not depend on the coordinates it changes.
     */
    private final Map<GridPlacement, RoomTemplates.ParsedTemplate> parsedByPlacement = new IdentityHashMap<>();
    /** Rooms that get a portal marker; the first is the entrance. */
    private final List<GridPlacement> portalRooms = new ArrayList<>();
    private final Set<String> loggedMissingPools = new HashSet<>();
    private final Set<String> loggedMissingTemplates = new HashSet<>();
    /**
     * Shared by placeFacing, keyed by pool, and placeOpening, keyed by pool plus face count.
     */
    private final Set<String> loggedNoDoor = new HashSet<>();
    /** Placements dropped by {@link #dropOutOfBounds} vs skipped for overlapping a reservation.
     *  Surfaced in the summary log so undersized / overcrowded floors are diagnosable. */
    private int skippedBounds = 0, skippedOverlap = 0;
    /**
     * Maximum number of stacked levels for this floor: one per 16 blocks of depth, no more than fit
     * above the world's build floor, at most {@link #HARD_MAX_LEVELS} and at least one.
     */
    private final int maxLevels;
    /** Lowest grid Y any placement may occupy. */
    private final int minGy;
    /** How many stacked levels the builder actually used (for the roll summary). */
    private int levelsBuilt = 1;

    private LayoutGenerator(MinecraftServer server, BlockPos origin, long seed, int sizeBlocks,
                            int depthBlocks, int minBuildY) {
        this.server = server;
        this.origin = origin;
        // All rolls draw from this one seeded source in a fixed order. The same seed, size, depth
        // and pool contents therefore give the same layout, and adding or removing a draw anywhere
        // shifts every roll after it.
        this.random = RandomSource.m_216335_(seed);
        this.gridRadius = gridRadiusForSize(sizeBlocks);
        // Levels go downward from the spawn floor (gy 0), bounded by depth and by the room left
        // above the world build floor after WORLD_FLOOR_CLEARANCE.
        int fitsBelow = (origin.m_123342_() - minBuildY - WORLD_FLOOR_CLEARANCE) / 16;
        int byDepth = depthBlocks / 16;
        // Level 0 is the spawn floor itself, hence fitsBelow + 1. Example: origin Y 64, minBuildY
        // -64, depth 48 gives fitsBelow = (64 + 64 - 8) / 16 = 7 and byDepth = 3, so maxLevels =
        // min(4, min(3, 8)) = 3. A depth under 16 gives byDepth 0, and the outer max still allows
        // one level.
        this.maxLevels = Math.max(1, Math.min(HARD_MAX_LEVELS, Math.min(byDepth, fitsBelow + 1)));
        // Levels occupy gy 0 down to minGy; with maxLevels 3 that is 0, -1 and -2. dropOutOfBounds
        // removes anything lower.
        this.minGy = -(maxLevels - 1);
    }

    /** Blocks of headroom to keep above the world's minimum build height. */
    private static final int WORLD_FLOOR_CLEARANCE = 8;
    private static final int BAKED_RUNE_FLOOR_GAP = 2;

    /**
     * Grid radius (cells) for a floor of {@code sizeBlocks} deployment edge: {@code size / 32 - 1},
     * clamped to {@link #MIN_GRID_RADIUS}..{@link #HARD_MAX_GRID_RADIUS}.
     */
    public static int gridRadiusForSize(int sizeBlocks) {
        int halfCells = sizeBlocks / 32;
        // Example: 1024 blocks gives 1024 / 32 - 1 = 31 cells. 64 gives 1, which is raised to 2.
        // 2048 gives 63, which is cut to 34.
        return Math.max(MIN_GRID_RADIUS, Math.min(HARD_MAX_GRID_RADIUS, halfCells - 1));
    }

    /**
     * Generate, centre, and cull a fresh layout for one floor.
     *
     * @param server      the running server (room-template pools and structures are loaded from it)
     * @param floorOrigin the floor's dungeon origin
     * @param seed        the roll seed
     * @param style       the rolled archetype
     * @param sizeBlocks  the floor's horizontal deployment edge (drives the grid radius)
     * @param depthBlocks the floor's depth in blocks (limits the level count)
     * @param minBuildY   the dimension's minimum build height
     * @return the generated layout, centred on (0,0) and culled to the reachable room body
     */
    public static DungeonRoomLayout generate(MinecraftServer server, BlockPos floorOrigin, long seed,
                                             LayoutStyle style, int sizeBlocks, int depthBlocks,
                                             int minBuildY) {
        LayoutGenerator gen = new LayoutGenerator(server, floorOrigin, seed, sizeBlocks, depthBlocks, minBuildY);
        switch (style) {
            case ROADS_AND_BUILDINGS -> gen.buildRoads();           // the Promenade
            case INSUFFERABLE_CRYPT -> gen.buildCrypt();
            case SPINE_AND_RIBS -> gen.buildSpineAndRibs();         // the Prison Complex
            // Any other style falls back to the Prison Complex.
            default -> gen.buildSpineAndRibs();
        }
        // Order matters. Bounds are measured from (0,0), so centring must come first. Culling
        // out-of-bounds rooms can split the layout, so reachability runs after it. finish then
        // harvests markers and picks the exit only among the rooms that survive.
        gen.center();
        gen.dropOutOfBounds();
        gen.dropUnreachable();
        gen.finish();

        int chestMarkerCount = 0;
        int enemyMarkerCount = 0;
        for (GridPlacement p : gen.out) {
            chestMarkerCount += p.chestMarkers.size();
            enemyMarkerCount += p.enemyMarkers.size();
        }
        Shuruis_dmz_dungeons.LOGGER.info(
                "[{}] Rolled {} layout: {} rooms across {} level(s) (size {} blocks, grid radius {} cells), {} crate marker(s), {} enemy marker(s).",
                "dmz_ragnarok", style, gen.out.size(), gen.levelsBuilt,
                sizeBlocks, gen.gridRadius, chestMarkerCount, enemyMarkerCount);

        // Without any harvested container the floor has no crate markers at all.
        if (chestMarkerCount == 0) {
            Shuruis_dmz_dungeons.LOGGER.warn(
                    "[{}] {} layout harvested ZERO crate markers: this floor's rooms contain no"
                            + " chests/barrels, so no tier latches will paint and no crate will open here."
                            + " Check the room templates for the theme, or that harvesting matched"
                            + " their container block names.",
                    "dmz_ragnarok", style);
        }
        if (gen.skippedBounds > 0 || gen.skippedOverlap > 0) {
            Shuruis_dmz_dungeons.LOGGER.warn(
                    "[{}] {} layout dropped {} placement(s): {} outside the grid radius ({} cells) after centring,"
                            + " {} overlapping an existing room. A high out-of-bounds count means this floor is too small"
                            + " for the archetype; increase its size with /rg dungeon floor size (the promenade needs ~1024).",
                    "dmz_ragnarok", style,
                    gen.skippedBounds + gen.skippedOverlap, gen.skippedBounds, gen.gridRadius, gen.skippedOverlap);
        }
        if (gen.out.isEmpty()) {
            Shuruis_dmz_dungeons.LOGGER.error(
                    "[{}] {} layout produced ZERO rooms. The floor will be empty; check the errors above for"
                            + " unresolved pools or missing structure NBTs.",
                    "dmz_ragnarok", style);
        }
        // Advisory connectivity audit of the final layout.
        ConnectivityAudit.audit(server, gen.out, style.name());

        return new DungeonRoomLayout(seed, style.name(), gen.out, false);
    }

    // --- level-count / geometry roll ---

    /** Roll 2–4 stacked levels (3 most likely), capped at {@link #maxLevels}. */
    private int rollLevelCount() {
        // 2: 25%, 3: 50%, 4: 25%.
        int roll = switch (random.m_188503_(4)) {
            case 0 -> 2;
            case 3 -> 4;
            default -> 3;
        };
        // Never exceed the geometric level budget; never drop below the minimum of two.
        return Math.min(maxLevels, Math.max(MIN_LEVELS, roll));
    }

    /** The spine's main corridor count: at least {@link #MIN_SPINE}, up to a ceiling that grows with
     *  the grid radius (at most {@link #MAX_SPINE}). */
    private int rollSpineLength() {
        // Example: grid radius 2 gives max 3, so every spine has exactly 3 corridors. Radius 5
        // gives max 4, so a spine has 3 or 4.
        int max = Math.max(MIN_SPINE, Math.min(MAX_SPINE, gridRadius - 1));
        return MIN_SPINE + random.m_188503_(max - MIN_SPINE + 1);
    }

    /** Ordinary rib length: 0 to {@link #MAX_RIB} corridor pieces. */
    private int rollRibLength() {
        // Zero is allowed; the corridor_end then sits directly beside the main corridor.
        return random.m_188503_(MAX_RIB + 1);
    }

    /** Length of the rib that ends in the level's end room: 1 or 2 corridor pieces. */
    private int rollSpecialRibLength() {
        // There is always at least one corridor, so the end room is two or three cells from the
        // spine.
        return 1 + random.m_188503_(2);
    }

    // --- Prison Complex: the spine & ribs labyrinth ---

    /** Spine + ribs across {@link #rollLevelCount()} stacked levels. The top level starts at the
     *  spawn, lower levels start with {@code chain_lower} one level below the end room of the level
     *  above, on a newly chosen heading; the last level ends in {@code prison/end}. */
    private void buildSpineAndRibs() {
        int levels = rollLevelCount();
        int gx = 0, gy = 0, gz = 0;
        Rotation rotation = FACING_ROTATIONS[random.m_188503_(FACING_ROTATIONS.length)];
        for (int level = 0; level < levels; level++) {
            boolean first = (level == 0), last = (level == levels - 1);
            // sewersExit and markSpawnPortal both follow first, so only the top level's spine
            // closes with end_sewers. markExitPortal follows last, so only the final end room
            // becomes a portal room.
            int[] end = generatePrisonFloor(gx, gy, gz, rotation,
                    first ? P_SPAWN : P_CHAIN_LOWER,   // spawn room on the first level
                    last ? P_END : P_CHAIN_UPPER,      // last level ends in an end room
                    random.m_188499_(), first, first, last, rollSpineLength());
            if (last) break;
            // The next level hangs its chain_lower under the end room's exit.
            gx = end[0]; gy = end[1] - 1; gz = end[2];
            rotation = nextLevelRotation(gx, gz);
        }
        this.levelsBuilt = levels;
    }

    /** Pick the next level's heading. Near the centre any turn works; farther out, prefer the
     *  heading whose run ends closest to the centre, so the floor doesn't drift off the map. */
    private Rotation nextLevelRotation(int gx, int gz) {
        if (Math.abs(gx) <= 1 && Math.abs(gz) <= 1) {
            return FACING_ROTATIONS[random.m_188503_(FACING_ROTATIONS.length)];
        }
        Rotation best = FACING_ROTATIONS[0];
        int bestScore = Integer.MIN_VALUE;
        for (Rotation r : FACING_ROTATIONS) {
            Direction d = r.m_55954_(Direction.SOUTH);
            int reach = 4; // how far this level's spine will run, in cells
            // Distance is multiplied by 4 so the 0..3 jitter can only break ties, since one cell
            // closer is worth 4. Example at (5, 0): the -x heading ends at (1, 0) and scores -4
            // plus jitter, while every other heading ends 9 cells out and scores -36 plus jitter.
            int score = -(Math.abs(gx + d.m_122429_() * reach) + Math.abs(gz + d.m_122431_() * reach)) * 4
                    + random.m_188503_(4); // minor jitter so equal turns still vary
            if (score > bestScore) { bestScore = score; best = r; }
        }
        return best;
    }

    /** One prison level: the start room, {@code spineLength} main corridors along the rotated south,
     *  and a rib on both sides of each corridor capped with {@code corridor_end}. One rib, on the
     *  {@code specialLeft} side, ends in {@code endPool} instead. Returns that end room's cell. */
    private int[] generatePrisonFloor(int px, int py, int pz, Rotation rotation,
                                      String startPool, String endPool, boolean specialLeft,
                                      boolean sewersExit, boolean markSpawnPortal,
                                      boolean markExitPortal, int spineLength) {
        GridPlacement start = place(startPool, Rotation.NONE.m_55952_(rotation), px, py, pz);
        if (markSpawnPortal) markPortal(start);
        Direction unit = rotation.m_55954_(Direction.SOUTH);   // one step along the spine
        Direction rotatedUnit = rotation.m_55954_(Direction.EAST);
        int ux = unit.m_122429_(), uz = unit.m_122431_();
        int rx = rotatedUnit.m_122429_(), rz = rotatedUnit.m_122431_();

        int endX = px, endY = py - 1, endZ = pz;
        // The special corridor is 1..spineLength, so exactly one rib per level takes the end room
        // and endX/endY/endZ are always overwritten. The py - 1 default never reaches the caller.
        int specialCorridor = random.m_188503_(spineLength) + 1;
        for (int i = 1; i <= spineLength; i++) {
            boolean special = (i == specialCorridor);
            int mx = px + ux * i, mz = pz + uz * i;
            // A main corridor must open on all four faces: both ways along the spine and toward
            // both ribs.
            placeOpening(P_MAIN, mx, py, mz, unit, unit.m_122424_(), rotatedUnit, rotatedUnit.m_122424_());
            int length1 = special && specialLeft ? rollSpecialRibLength() : rollRibLength();
            for (int j = 1; j <= length1; j++) {
                place(P_RIB, Rotation.COUNTERCLOCKWISE_90.m_55952_(rotation), mx + rx * j, py, mz + rz * j);
            }
            // The rib's cap goes one cell past its last corridor. With length 0 that is the cell
            // right beside the main corridor.
            int rcx = mx + rx * (length1 + 1), rcz = mz + rz * (length1 + 1);
            if (special && specialLeft) {
                GridPlacement e = place(endPool, Rotation.COUNTERCLOCKWISE_90.m_55952_(rotation), rcx, py, rcz);
                if (markExitPortal) markPortal(e);
                endX = rcx; endY = py; endZ = rcz;
            } else {
                place(P_RIB_END, Rotation.COUNTERCLOCKWISE_90.m_55952_(rotation), rcx, py, rcz);
            }

            int length2 = special && !specialLeft ? rollSpecialRibLength() : rollRibLength();
            for (int j = 1; j <= length2; j++) {
                place(P_RIB, Rotation.CLOCKWISE_90.m_55952_(rotation), mx - rx * j, py, mz - rz * j);
            }
            int lcx = mx - rx * (length2 + 1), lcz = mz - rz * (length2 + 1);
            if (special && !specialLeft) {
                GridPlacement e = place(endPool, Rotation.CLOCKWISE_90.m_55952_(rotation), lcx, py, lcz);
                if (markExitPortal) markPortal(e);
                endX = lcx; endY = py; endZ = lcz;
            } else {
                place(P_RIB_END, Rotation.CLOCKWISE_90.m_55952_(rotation), lcx, py, lcz);
            }
        }
        // This cap sits one cell past the last main corridor.
        place((sewersExit ? P_END_SEWERS : P_MAIN_END), Rotation.NONE.m_55952_(rotation), px + ux * (spineLength + 1), py, pz + uz * (spineLength + 1));

        return new int[] {endX, endY, endZ};
    }

    // --- Promenade: roads on the ground plane ---

    /** Promenade: the spawn with a half path piece, a main road with turns, a side road from the
     *  crossroads to the vine rune, the ramparts tower past the main road's end, then extra
     *  buildings scattered over both halves of the map. */
    private void buildRoads() {
        place(R_HALF, Rotation.CLOCKWISE_180, 32, 0, 32);
        GridPlacement spawn = place(R_SPAWN, Rotation.NONE, 32, 0, 32);
        markPortal(spawn);
        // Main road; its fourth turn is left out to make room for the crossroads.
        BlockPos[] mainRoad = addPath(new BlockPos(32, 0, 33), Rotation.NONE, 23, 3,
                R_BEFORE_CROSSROADS_POST, R_AFTER_CROSSROADS_POST);
        // Element 0 is the last road cell, element 1 the cell left open at the skipped turn. Turns
        // count from 0, so 3 skips the fourth turn.
        BlockPos mainRoadEnd = mainRoad[0];
        BlockPos mainRoadSkipped = mainRoad[1]; // the skipped turn's cell, null if the road never reached it

        // Crossroads with a side road leading to the vine rune.
        if (mainRoadSkipped != null) {
            // This cell got no turn pieces, so the main road kept its heading through it.
            place(R_CROSS, Rotation.NONE, mainRoadSkipped);
            place(R_CROSSROADS_POST, Rotation.NONE, mainRoadSkipped);
            // skippedTurn -1 never equals the turn counter, so the side road turns freely and its
            // second element is null. Both post pools are the vine rune post.
            BlockPos[] sideRoad = addPath(mainRoadSkipped.m_7918_(1, 0, 0), Rotation.CLOCKWISE_90, 9, -1, R_VINE_RUNE_POST, R_VINE_RUNE_POST);
            BlockPos sideRoadEnd = sideRoad[0];
            // Ramparts tower just past the end of the main road, vine rune at the end of the side road
            place(R_RAMPARTS_TOWER, Rotation.NONE, mainRoadEnd.m_7918_(0, 0, 1));
            place(R_VINE_RUNE, Rotation.COUNTERCLOCKWISE_90, sideRoadEnd);
        }

        // Extra buildings on both halves of the map, never running in the excluded rotation.
        tryPlaceBuildingsBetween(new BlockPos(1, 0, 32), new BlockPos(63, 0, 58), 32, Rotation.CLOCKWISE_180);
        tryPlaceBuildingsBetween(new BlockPos(1, 0, 1), new BlockPos(63, 0, 30), 48, Rotation.NONE);
    }

    private BlockPos[] addPath(BlockPos start, Rotation rotation, int length, int skippedTurn,
                               String beforeCrossroadsPost, String afterCrossroadsPost) {
        Vec3i dir = dir(rotation, Direction.SOUTH);
        Vec3i leftward = dir(rotation, Direction.EAST);
        BlockPos skippedVec = null;
        BlockPos pos = start;
        int turns = 0;
        // The first stretch is 3 or 4 straights. The opening buildings start two cells in and are
        // two shorter, so they are 1 or 2 cells long.
        int nextLength = 3 + random.m_188503_(2);
        boolean nextLeft = random.m_188499_();
        addBuilding(add(add(pos, leftward), mul(dir, 2)), nextLength - 2, rotation);
        addBuilding(add(sub(pos, leftward), mul(dir, 2)), nextLength - 2, rotation);
        for (int i = 0; i < length; i++) {
            // When a stretch runs out, this cell becomes a turn, or stays open for the crossroads,
            // instead of a straight.
            if (nextLength <= 0) {
                if (turns == skippedTurn) {
                    // This turn is where we place a crossroads
                    skippedVec = pos;
                } else if (nextLeft) {
                    // turn left: step sideways and turn back onto the heading
                    place(R_TURN, rotation, pos);
                    // A turn is a sideways jog: one turn piece at the old cell and one beside it.
                    // The loop's forward step then resumes the same heading.
                    pos = add(pos, leftward);
                    place(R_TURN, rotation.m_55952_(Rotation.CLOCKWISE_180), pos);
                } else {
                    // turn right: step sideways and turn back onto the heading
                    place(R_TURN, rotation.m_55952_(Rotation.CLOCKWISE_90), pos);
                    pos = sub(pos, leftward);
                    place(R_TURN, rotation.m_55952_(Rotation.COUNTERCLOCKWISE_90), pos);
                }
                // Capped at the steps still left, so the flanking buildings do not run past the
                // road's end.
                nextLength = Math.min(2 + random.m_188503_(3), length - i);
                // After a jog the old turn piece lies on the side the road moved away from, so
                // that side's building starts one row further along. At the crossroads both sides
                // start one row further, so neither sits beside the open cell.
                int leftMultiplier = Math.max(nextLeft?0:1, skippedTurn==turns?1:0);
                int rightMultiplier = Math.max(nextLeft?1:0, skippedTurn==turns?1:0);
                addBuilding(add(add(pos, leftward), mul(dir, leftMultiplier)), nextLength, rotation);
                addBuilding(add(sub(pos, leftward), mul(dir, rightMultiplier)), nextLength, rotation);
                turns++;
                nextLeft = random.m_188499_();
            } else {
                place(R_STRAIGHT, rotation, pos);
                if (random.m_188501_() < 0.6f) {
                    if (random.m_188501_() < 0.33f) {
                        // Posts before the crossroads differ from those after it.
                        place(turns < skippedTurn+1 ? beforeCrossroadsPost : afterCrossroadsPost, rotation, pos);
                    } else {
                        place(R_BUILDING, rotation, pos);
                    }
                }
                nextLength--;
            }
            pos = add(pos, dir);
        }
        // pos has already stepped past the last piece, so one step back is the final road cell.
        return new BlockPos[] { sub(pos, dir), skippedVec };
    }

    private void addBuilding(BlockPos start, int length, Rotation rotation) {
        if (length < 1) return;
        // Only runs of at least 4 cells can go underground, and then 66% of them do.
        boolean underground = length > 3 && random.m_188501_() < 0.66f;
        Vec3i dir = dir(rotation, Direction.SOUTH);
        place(R_OVERGROUND_END, rotation, sub(start, dir));
        // nextInt(length - 1) keeps the elevator off the last cell, which may hold
        // underground_end. Example: length 5 puts the elevator at index 0..3.
        int skipped = underground ? random.m_188503_(length-1) : -1;
        for (int i = 0 ; i < length; i++) {
            if (i == skipped) {
                // The elevator's column gets no overground or base pieces; its piece sits two
                // cells down, in the underground row.
                place(R_OVERGROUND_ELEVATOR, rotation, add(start, mul(dir, i)).m_6625_(2));
            } else {
                // Each overground piece is turned with the run or against it, at random.
                Rotation randomRotation = random.m_188499_() ? rotation : Rotation.CLOCKWISE_180.m_55952_(rotation);
                place(R_OVERGROUND, randomRotation, add(start, mul(dir, i)));
                place(R_OVERGROUND_BASE, rotation, add(start, mul(dir, i)).m_6625_(1));
                if (underground) {
                    // The last cell ends with underground_end one row deeper (gy - 3) 67% of the
                    // time; otherwise it gets an ordinary underground piece.
                    if (i == length - 1 && random.m_188501_() < 0.67f) {
                        place(R_UNDERGROUND_END, rotation, add(start, mul(dir, i)).m_6625_(3));
                    } else {
                        place(R_UNDERGROUND, rotation, add(start, mul(dir, i)).m_6625_(2));
                    }
                } else {
                    place(R_OVERGROUND_BASE, rotation, add(start, mul(dir, i)).m_6625_(2));
                }
            }
        }
        // The far cap is one cell past the last building cell, turned 180 from the run.
        place(R_OVERGROUND_END, Rotation.CLOCKWISE_180.m_55952_(rotation), add(start, mul(dir, length)));
    }

    private void tryPlaceBuildingsBetween(BlockPos start, BlockPos end, int count, Rotation excludedRotation) {
        // Placing "count" buildings, making up to 4 attempts at each of them (to avoid overlapping existing ones)
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 4; j++) {
                // Inclusive ranges: x in start.x..end.x and z in start.z..end.z.
                int x = random.m_188503_(end.m_123341_()-start.m_123341_()+1)+start.m_123341_();
                int z = random.m_188503_(end.m_123343_()-start.m_123343_()+1)+start.m_123343_();
                BlockPos pos = new BlockPos(x,start.m_123342_(),z);
                if (tryPlaceBuilding(pos, excludedRotation)) break;
            }
        }
    }

    private boolean tryPlaceBuilding(BlockPos start, Rotation excludedRotation) {
        List<Rotation> rotations = Rotation.m_221992_(random);
        // Runs are 3..8 cells before the caps are taken out.
        int maxLength = 3+random.m_188503_(6);
        for (Rotation rotation : rotations) {
            if (rotation == excludedRotation) continue;
            BlockPos pos = new BlockPos(start.m_123341_(), start.m_123342_(), start.m_123343_());
            boolean valid = true;
            Vec3i dir = dir(rotation, Direction.SOUTH);
            // Checks the maxLength + 2 cells ahead of start. The building then spans start through
            // start + dir * (maxLength - 1): a cap at each end around maxLength - 2 body cells.
            // Only the ground row is checked; pieces below it that hit a taken cell are skipped
            // one by one.
            for (int i = -1; i < maxLength+1; i++) {
                pos = add(pos, dir);
                // Every cell along the run must be free and inside the map
                if (isCellUsed(pos) || pos.m_123341_() <= 0 || pos.m_123343_() <= 0 || pos.m_123341_() >= 63 || pos.m_123343_() >= 56) {
                    valid = false;
                    break;
                }
            }
            if (valid) {
                addBuilding(add(start, dir), maxLength-2, rotation);
                // A building was placed
                return true;
            }
        }
        return false;
    }

    // --- Insufferable Crypt: vertical crypt levels ---

    /** Insufferable Crypt: each level runs a main corridor with cells branching to random sides,
     *  then chains down ({@code chain_upper} above, {@code chain_lower} below) to the next level on
     *  a newly chosen heading. The top level spawns; the lowest ends in the boss room. */
    private void buildCrypt() {
        final int levels = rollLevelCount();
        this.levelsBuilt = levels;
        int gy = 0;
        Rotation rotation = FACING_ROTATIONS[random.m_188503_(FACING_ROTATIONS.length)];
        int gx = 0, gz = 0;
        Direction forward = rotation.m_55954_(Direction.SOUTH);
        // Nothing is reserved yet, so a null here can only mean the crypt spawn pool or template
        // did not resolve.
        GridPlacement spawn = placeFacing(CR_SPAWN, gx, gy, gz, forward);
        // Fall back to the prison spawn when the crypt spawn can't be placed.
        if (spawn == null) spawn = placeFacing(P_SPAWN, gx, gy, gz, forward);
        markPortal(spawn);
        for (int level = 0; level < levels; level++) {
            forward = rotation.m_55954_(Direction.SOUTH);
            Direction side = rotation.m_55954_(Direction.EAST);

            int corridorLen = rollCryptCorridor();

            int lastX = gx, lastZ = gz;
            for (int i = 1; i <= corridorLen; i++) {
                int cx = gx + forward.m_122429_() * i, cz = gz + forward.m_122431_() * i;
                // Left, right and no branch each have a 1/3 chance.
                int hang = random.m_188503_(3); // 0 → left, 1 → right, 2 → no branch
                int sign = (hang == 0) ? 1 : -1;
                int hx = cx + side.m_122429_() * sign, hz = cz + side.m_122431_() * sign;
                // Checked against the grid radius in pre-centring coordinates. dropOutOfBounds
                // makes the final call after centring.
                boolean wantCell = (hang < 2) && inBounds(hx, hz); // cells near the spine

                // A corridor with a cell needs doors front, back and toward the cell.
                Direction sideFace = (sign > 0) ? side : side.m_122424_();
                if (wantCell) {
                    // Three required faces give placeOpening a different warning key from the
                    // prison's four-face one.
                    placeOpening(P_MAIN, cx, gy, cz, forward, forward.m_122424_(), sideFace);
                } else {
                    place(P_MAIN, Rotation.NONE.m_55952_(rotation), cx, gy, cz);
                }

                lastX = cx; lastZ = cz;
                if (wantCell) {
                    // The cell's door faces back toward this corridor.
                    placeFacing(P_CELL, hx, gy, hz, sideFace.m_122424_());
                }
            }

            // The chain cell is one step past the last corridor cell, whether or not that corridor
            // placed.
            int chainX = lastX + forward.m_122429_(), chainZ = lastZ + forward.m_122431_();
            // The deepest level ends in the boss room.
            final boolean lastLevel = (level == levels - 1);
            // The deepest level gets no chain; the boss room is positioned from the last corridor
            // cell instead.
            if (lastLevel) { placeBossRoomAt(gy, lastX, lastZ, forward); break; }

            // chain_upper past the corridor's end, facing back toward it; the next level is one lower.
            placeFacing(P_CHAIN_UPPER, chainX, gy, chainZ, forward.m_122424_());
            gx = chainX; gz = chainZ;
            gy -= 1;

            // The next level runs on a newly chosen heading.
            rotation = nextLevelRotation(gx, gz);
            Direction nextForward = rotation.m_55954_(Direction.SOUTH);
            // chain_lower shares the chain_upper's x and z one level down. That vertical contact
            // is what dropUnreachable follows between levels.
            placeFacing(P_CHAIN_LOWER, gx, gy, gz, nextForward);
        }
    }

    /** A crypt corridor length of 2 up to a ceiling that grows with the grid radius (at most 6). */
    private int rollCryptCorridor() {
        // Example: grid radius 2 gives max 2 and nextInt(1), so the length is always 2. A radius
        // of 7 or more gives max 6 and lengths 2..6.
        int max = Math.max(2, Math.min(6, gridRadius - 1));
        return 2 + random.m_188503_(Math.max(1, max - 1)); // [2, max]
    }

    /** Place the boss room past the last corridor, turned so one of its doors faces the corridor;
     *  if that fails, place it next to any room on the level. */
    private void placeBossRoomAt(int lower, int lastX, int lastZ, Direction forward) {
        String[] tpl = new String[1];
        RoomTemplates.ParsedTemplate parsed = resolveVariant(CR_BOSS, tpl);
        if (parsed != null) {
            boolean[] doors = ConnectivityAudit.localDoorFaces(parsed);
            Direction toCorridor = forward.m_122424_();
            for (Rotation r : FACING_ROTATIONS) {
                if (!ConnectivityAudit.worldFaceHasDoor(doors, r, toCorridor)) continue;
                int cellsX = GridModel.footprintCellsX(r, parsed.sizeX, parsed.sizeZ);
                int cellsZ = GridModel.footprintCellsZ(r, parsed.sizeX, parsed.sizeZ);
                // Across the corridor axis the footprint is centred on the corridor; along it, the
                // near edge touches the corridor's end. Example: heading -x with a 3x3 footprint
                // and the last corridor at (5, 0) gives gx = 4 - 2 = 2, covering x 2..4, and gz =
                // 0 - 1 = -1, covering z -1..1.
                int gx = lastX + forward.m_122429_() - (forward.m_122429_() == 0 ? cellsX / 2 : 0);
                int gz = lastZ + forward.m_122431_() - (forward.m_122431_() == 0 ? cellsZ / 2 : 0);
                if (forward.m_122429_() < 0) gx -= cellsX - 1;
                if (forward.m_122431_() < 0) gz -= cellsZ - 1;
                if (allInBounds(gx, gz, cellsX, cellsZ)
                        && placeResolved(CR_BOSS, tpl[0], parsed, r, gx, lower, gz, true) != null) return;
                // Only the first rotation with a door toward the corridor is tried. If that
                // rotation is out of bounds or overlaps, the room goes through placeConnected.
                break;
            }
        }
        // Also reached when the boss pool didn't resolve or no rotation has a door toward the
        // corridor.
        placeConnected(CR_BOSS, 1, lower);
    }

    /** Place {@code count} pieces of {@code pool} on level {@code gy}: beside a random existing room
     *  if possible, otherwise at a random in-bounds cell. Counts a skip when neither works. */
    private void placeConnected(String pool, int count, int gy) {
        for (int n = 0; n < count; n++) {
            // A double failure is counted in skippedOverlap, so that figure covers these as well
            // as plain overlaps.
            if (!tryPlaceAdjacent(pool, gy) && !tryPlaceRandom(pool, gy)) skippedOverlap++;
        }
    }

    /** Try to place {@code pool} on level {@code gy} at an in-bounds cell beside a randomly chosen
     *  existing room. */
    private boolean tryPlaceAdjacent(String pool, int gy) {
        if (out.isEmpty()) return false;
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int attempt = 0; attempt < 4; attempt++) {
            // The anchor may be on any level. Only the four neighbours of its anchor cell are
            // tried, and the new piece goes on level gy.
            GridPlacement anchor = out.get(random.m_188503_(out.size()));
            for (int[] d : dirs) {
                int gx = anchor.gx + d[0], gz = anchor.gz + d[1];
                // Only the anchor cell is bounds-checked. A larger footprint can still cross the
                // radius and is dropped later.
                if (!inBounds(gx, gz)) continue;
                for (Rotation rot : Rotation.values()) {
                    // Each probe re-rolls the variant, so successive rotations may try different
                    // templates.
                    if (probe(pool, rot, gx, gy, gz) != null) return true;
                }
            }
        }
        return false;
    }

    /** Try to place {@code pool} at a random in-bounds cell on this level. */
    private boolean tryPlaceRandom(String pool, int gy) {
        for (int attempt = 0; attempt < 4; attempt++) {
            // Uniform in -gridRadius..gridRadius on both axes.
            int gx = random.m_188503_(2 * gridRadius + 1) - gridRadius;
            int gz = random.m_188503_(2 * gridRadius + 1) - gridRadius;
            for (Rotation rot : Rotation.values()) {
                if (probe(pool, rot, gx, gy, gz) != null) return true;
            }
        }
        return false;
    }

    /** True when (gx, gz) lies within the grid radius. */
    private boolean inBounds(int gx, int gz) {
        return Math.abs(gx) <= gridRadius && Math.abs(gz) <= gridRadius;
    }

    /** True when every cell of a {@code cellsX × cellsZ} footprint anchored at (gx, gz) lies in the
     *  grid radius. */
    private boolean allInBounds(int gx, int gz, int cellsX, int cellsZ) {
        for (int dx = 0; dx < cellsX; dx++)
            for (int dz = 0; dz < cellsZ; dz++)
                if (!inBounds(gx + dx, gz + dz)) return false;
        return true;
    }

    // --- shared geometry / state helpers ---

    /** The vector of a rotated horizontal direction. */
    private static Vec3i dir(Rotation rotation, Direction base) {
        return rotation.m_55954_(base).m_122436_();
    }

    private static Vec3i mul(Vec3i v, int scalar) {
        return new Vec3i(v.m_123341_() * scalar, v.m_123342_() * scalar, v.m_123343_() * scalar);
    }

    private static BlockPos add(BlockPos p, Vec3i v) {
        return new BlockPos(p.m_123341_() + v.m_123341_(), p.m_123342_() + v.m_123342_(), p.m_123343_() + v.m_123343_());
    }

    private static BlockPos sub(BlockPos p, Vec3i v) {
        return new BlockPos(p.m_123341_() - v.m_123341_(), p.m_123342_() - v.m_123342_(), p.m_123343_() - v.m_123343_());
    }

    private boolean isCellUsed(BlockPos cell) {
        return used.contains(GridModel.cellKey(cell.m_123341_(), cell.m_123342_(), cell.m_123343_()));
    }

    /** Translate all placements so the centre of their footprints' bounding box sits on (0,0). */
    private void center() {
        if (out.isEmpty()) return;
        int minGx = Integer.MAX_VALUE, maxGx = Integer.MIN_VALUE;
        int minGz = Integer.MAX_VALUE, maxGz = Integer.MIN_VALUE;
        for (GridPlacement p : out) {
            RoomTemplates.ParsedTemplate parsed = parsedByPlacement.get(p);
            int cellsX = parsed == null ? 1 : GridModel.footprintCellsX(p.rotation, parsed.sizeX, parsed.sizeZ);
            int cellsZ = parsed == null ? 1 : GridModel.footprintCellsZ(p.rotation, parsed.sizeX, parsed.sizeZ);
            minGx = Math.min(minGx, p.gx); maxGx = Math.max(maxGx, p.gx + cellsX - 1);
            minGz = Math.min(minGz, p.gz); maxGz = Math.max(maxGz, p.gz + cellsZ - 1);
        }
        // Integer division truncates toward zero. Example: x spanning 0..5 gives dx = -(5 / 2) =
        // -2, and the span becomes -2..3. A span of -4..1 gives dx = -(-3 / 2) = 1. gy is never
        // shifted.
        int dx = -((minGx + maxGx) / 2), dz = -((minGz + maxGz) / 2);
        if (dx == 0 && dz == 0) return;
        for (GridPlacement p : out) p.translate(dx, dz);
    }

    /** Drop any placement below {@link #minGy} or whose footprint crosses the grid radius. */
    private void dropOutOfBounds() {
        for (Iterator<GridPlacement> it = out.iterator(); it.hasNext(); ) {
            GridPlacement p = it.next();
            RoomTemplates.ParsedTemplate parsed = parsedByPlacement.get(p);
            int cellsX = parsed == null ? 1 : GridModel.footprintCellsX(p.rotation, parsed.sizeX, parsed.sizeZ);
            int cellsZ = parsed == null ? 1 : GridModel.footprintCellsZ(p.rotation, parsed.sizeX, parsed.sizeZ);
            // Only the lower level bound is checked. Promenade underground pieces sit at gy -2 and
            // -3, so they are kept only when minGy reaches that deep (maxLevels 3 or 4).
            boolean outside = p.gy < minGy;
            // The break leaves only the inner loop; the outer condition !outside ends the scan.
            for (int cx = p.gx; cx <= p.gx + cellsX - 1 && !outside; cx++)
                for (int cz = p.gz; cz <= p.gz + cellsZ - 1; cz++)
                    if (Math.abs(cx) > gridRadius || Math.abs(cz) > gridRadius) { outside = true; break; }
            if (outside) {
                it.remove();
                parsedByPlacement.remove(p);
                // The entrance itself may be dropped here, in which case dropUnreachable starts
                // from out.get(0).
                portalRooms.remove(p);
                skippedBounds++;
            }
        }
    }

    /**
     * Drop placements that can't be reached from the entrance by walking through neighbouring
     * occupied cells (horizontally or one level up/down), so the floor is one connected body.
     * No-op on an already-connected layout.
     */
    private void dropUnreachable() {
        if (out.size() < 2) return;
        Map<Long, GridPlacement> owner = new HashMap<>();
        for (GridPlacement p : out) {
            RoomTemplates.ParsedTemplate parsed = parsedByPlacement.get(p);
            int cellsX = parsed == null ? 1 : GridModel.footprintCellsX(p.rotation, parsed.sizeX, parsed.sizeZ);
            int cellsZ = parsed == null ? 1 : GridModel.footprintCellsZ(p.rotation, parsed.sizeX, parsed.sizeZ);
            for (int dx = 0; dx < cellsX; dx++)
                for (int dz = 0; dz < cellsZ; dz++)
                    owner.putIfAbsent(GridModel.cellKey(p.gx + dx, p.gy, p.gz + dz), p);
        }
        // The walk starts from the first surviving portal room, or from the first placement when
        // none survived.
        GridPlacement entrance = portalRooms.isEmpty() ? out.get(0) : portalRooms.get(0);
        Set<GridPlacement> reached = Collections.newSetFromMap(new IdentityHashMap<>());
        Deque<int[]> frontier = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        reached.add(entrance);
        for (Map.Entry<Long, GridPlacement> e : owner.entrySet())
            if (e.getValue() == entrance && seen.add(e.getKey())) frontier.add(unpackCell(e.getKey()));
        // Four horizontal neighbours plus one level up and down.
        int[][] STEPS = {{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, 1, 0}, {0, -1, 0}};
        while (!frontier.isEmpty()) {
            int[] c = frontier.removeFirst();
            for (int[] s : STEPS) {
                int nx = c[0] + s[0], ny = c[1] + s[1], nz = c[2] + s[2];
                long key = GridModel.cellKey(nx, ny, nz);
                // seen also records empty cells, so each cell is examined at most once.
                if (!seen.add(key)) continue;
                GridPlacement next = owner.get(key);
                if (next != null) { reached.add(next); frontier.add(new int[] { nx, ny, nz }); }
            }
        }
        if (reached.size() == out.size()) return; // already one connected body
        int dropped = 0;
        for (Iterator<GridPlacement> it = out.iterator(); it.hasNext(); ) {
            GridPlacement p = it.next();
            if (reached.contains(p)) continue;
            it.remove();
            parsedByPlacement.remove(p);
            portalRooms.remove(p);
            dropped++;
        }
        Shuruis_dmz_dungeons.LOGGER.info(
                "[{}] Dropped {} room(s) cut off from the entrance after the out-of-bounds cull; {} remain in one connected body.",
                "dmz_ragnarok", dropped, out.size());
    }

    /** Unpack a cell key into {@code {gx, gy, gz}} (three signed 21-bit fields). */
    private static int[] unpackCell(long key) {
        // Must mirror GridModel.cellKey: gx in bits 0-20, gy in bits 21-41, gz in bits 42-62.
        return new int[] {
                signed21((int) (key & 0x1FFFFFL)),
                signed21((int) ((key >>> 21) & 0x1FFFFFL)),
                signed21((int) ((key >>> 42) & 0x1FFFFFL))
        };
    }

    /** Sign-extend a 21-bit value. */
    private static int signed21(int v) {
        // Bit 20 is the sign. For example, 0x1FFFFF becomes -1 and 0x100000 becomes -1048576.
        return ((v & 0x100000) != 0) ? (v | 0xFFE00000) : v;
    }

    /** Harvest markers, make sure there is an entrance and an exit portal room (the exit being the
     *  room farthest from the entrance when none was marked), and add the portal markers. */
    private void finish() {
        for (GridPlacement p : out) {
            RoomTemplates.ParsedTemplate parsed = parsedByPlacement.get(p);
            if (parsed != null) harvestMarkers(p, parsed);
        }
        // Prison floors already mark the spawn and the final end room. The crypt and the Promenade
        // mark only their spawn, so their exit is chosen here. A one-room layout gets no exit, and
        // no marker at all if nothing was marked.
        if (portalRooms.size() < 2 && out.size() > 1) {
            GridPlacement entrance = portalRooms.isEmpty() ? out.get(0) : portalRooms.get(0);
            if (portalRooms.isEmpty()) portalRooms.add(entrance);
            GridPlacement far = null;
            long best = -1L;
            for (GridPlacement p : out) {
                if (p == entrance) continue;
                long dx = p.gx - entrance.gx;
                long dz = p.gz - entrance.gz;
                // A level step is weighted like 16 cells of horizontal distance. Example: one
                // level down and 3 cells over scores 9 + 256 = 265, which beats 15 cells across on
                // the same level (225).
                long dy = (p.gy - entrance.gy) * 16L;
                long d = dx * dx + dz * dz + dy * dy;
                // Strict greater-than keeps the earlier placement in out when distances tie.
                if (d > best) { best = d; far = p; }
            }
            if (far != null) portalRooms.add(far);
        }
        // Every marker is placed as if the room were a single cell, whatever its footprint.
        for (GridPlacement p : portalRooms) addPortalMarker(p, 1, 1);
    }

    /** Place a variant of {@code pool} at a grid cell; {@code null} when the pool can't be resolved
     *  or the cells are already taken. */
    private GridPlacement place(String poolPath, Rotation rotation, int gx, int gy, int gz) {
        return attempt(poolPath, rotation, gx, gy, gz, true);
    }

    private GridPlacement place(String poolPath, Rotation rotation, BlockPos cell) {
        return attempt(poolPath, rotation, cell.m_123341_(), cell.m_123342_(), cell.m_123343_(), true);
    }

    /** {@link #place} without counting an overlap skip — for speculative probes. */
    private GridPlacement probe(String poolPath, Rotation rotation, int gx, int gy, int gz) {
        return attempt(poolPath, rotation, gx, gy, gz, false);
    }

    private GridPlacement attempt(String poolPath, Rotation rotation, int gx, int gy, int gz, boolean countGeometry) {
        // A one-element array serves as an out-parameter for the chosen template path.
        String[] template = new String[1];
        RoomTemplates.ParsedTemplate parsed = resolveVariant(poolPath, template);
        if (parsed == null) return null;
        return placeResolved(poolPath, template[0], parsed, rotation, gx, gy, gz, countGeometry);
    }

    /** Loads/weight-selects a pool variant, logging each missing pool or template once. */
    private RoomTemplates.ParsedTemplate resolveVariant(String poolPath, String[] templateOut) {
        // Cached per generation, empty pools included, so each pool is loaded once.
        RoomTemplates.Pool pool = poolCache.computeIfAbsent(poolPath, p -> RoomTemplates.loadPool(server, p));
        if (pool.isEmpty()) {
            // Both failure branches share loggedMissingPools, so a pool logs at most one of the
            // two messages.
            if (loggedMissingPools.add(poolPath)) {
                Shuruis_dmz_dungeons.LOGGER.error(
                        "[{}] Room pool '{}' resolved to NO usable variant (missing data/{}/dungeon_pools/{}.json,"
                                + " or every element it names is absent). All rooms of this type are dropped.",
                        "dmz_ragnarok", poolPath, "dmz_ragnarok", poolPath);
            }
            return null;
        }
        String template = pool.pick(random);
        if (template == null) {
            if (loggedMissingPools.add(poolPath)) {
                Shuruis_dmz_dungeons.LOGGER.error("[{}] Room pool '{}' picked no variant (empty weight table).",
                        "dmz_ragnarok", poolPath);
            }
            return null;
        }
        // Templates are not cached here; every call reads through RoomTemplates.
        RoomTemplates.ParsedTemplate parsed = RoomTemplates.loadTemplate(server, template);
        if (parsed == null) {
            if (loggedMissingTemplates.add(template)) {
                Shuruis_dmz_dungeons.LOGGER.error(
                        "[{}] Room pool '{}' variant '{}' could not be read (missing/corrupt data/{}/structures/{}.nbt)."
                                + " This room is dropped.",
                        "dmz_ragnarok", poolPath, template, "dmz_ragnarok", template);
            }
            return null;
        }
        templateOut[0] = template;
        return parsed;
    }

    private GridPlacement placeResolved(String poolPath, String template, RoomTemplates.ParsedTemplate parsed,
                                        Rotation rotation, int gx, int gy, int gz, boolean countGeometry) {
        int cellsX = GridModel.footprintCellsX(rotation, parsed.sizeX, parsed.sizeZ);
        int cellsZ = GridModel.footprintCellsZ(rotation, parsed.sizeX, parsed.sizeZ);
        // Skip the placement when any of its cells is already taken.
        if (reserveBlocker(gx, gy, gz, cellsX, cellsZ) == BLOCK_OVERLAP) {
            if (countGeometry) skippedOverlap++;
            return null;
        }
        // Reserved before the placement is recorded, so every later placement in this build sees
        // these cells as taken.
        reserve(gx, gy, gz, cellsX, cellsZ);
        GridPlacement placement = new GridPlacement(gx, gy, gz, rotation, poolPath, template);
        parsedByPlacement.put(placement, parsed);
        out.add(placement);
        return placement;
    }

    /** Place a variant of {@code pool} turned so one of its doors faces {@code worldDir}, trying the
     *  pool's other variants when the picked one can't. Pieces whose doors cannot be faced that way
     *  are placed AT NONE with a one-time warning. */
    private GridPlacement placeFacing(String poolPath, int gx, int gy, int gz, Direction worldDir) {
        String[] template = new String[1];
        RoomTemplates.ParsedTemplate parsed = resolveVariant(poolPath, template);
        if (parsed == null) return null;
        boolean[] doors = ConnectivityAudit.localDoorFaces(parsed);
        Rotation chosen = null;
        // Rotations are tried in FACING_ROTATIONS order, and the first with a door on worldDir
        // wins.
        for (Rotation r : FACING_ROTATIONS) {
            if (ConnectivityAudit.worldFaceHasDoor(doors, r, worldDir)) { chosen = r; break; }
        }
        if (chosen == null) {
            // Try the other pieces in this pool and take the first one with a door that can face worldDir.
            RoomTemplates.Pool pool = poolCache.computeIfAbsent(poolPath, p -> RoomTemplates.loadPool(server, p));
            // Alternatives are tried in pool order, without weights or random draws. The first one
            // that can face worldDir replaces the picked variant.
            for (RoomTemplates.PoolEntry entry : pool.entries()) {
                String candidate = entry.path();
                if (candidate.equals(template[0])) continue;
                RoomTemplates.ParsedTemplate alt = RoomTemplates.loadTemplate(server, candidate);
                if (alt == null) continue;
                boolean[] altDoors = ConnectivityAudit.localDoorFaces(alt);
                for (Rotation r : FACING_ROTATIONS) {
                    if (ConnectivityAudit.worldFaceHasDoor(altDoors, r, worldDir)) {
                        template[0] = candidate; parsed = alt; chosen = r; break;
                    }
                }
                if (chosen != null) break;
            }
        }
        if (chosen == null) {
            // Logged once per pool path, whatever the direction.
            if (loggedNoDoor.add(poolPath)) {
                Shuruis_dmz_dungeons.LOGGER.warn(
                        "[{}] Crypt piece '{}' (variant '{}') has no authored doorway that can be turned to face {};"
                                + " placing it at NONE. Its neighbour on that side may not connect; check the room's assets.",
                        "dmz_ragnarok", poolPath, template[0], worldDir);
            }
            chosen = Rotation.NONE;
        }
        return placeResolved(poolPath, template[0], parsed, chosen, gx, gy, gz, true);
    }

    /** Place the pool variant and rotation whose doors open on the most of the {@code required}
     *  faces, warning once when none opens on all of them. */
    private GridPlacement placeOpening(String poolPath, int gx, int gy, int gz, Direction... required) {
        // Every readable variant is scored without weights or random draws, so the pool's weights
        // only matter when nothing loads.
        RoomTemplates.Pool pool = poolCache.computeIfAbsent(poolPath, p -> RoomTemplates.loadPool(server, p));
        String bestTemplate = null;
        RoomTemplates.ParsedTemplate bestParsed = null;
        Rotation bestRotation = null;
        int bestScore = -1;
        for (RoomTemplates.PoolEntry entry : pool.entries()) {
            RoomTemplates.ParsedTemplate parsed = RoomTemplates.loadTemplate(server, entry.path());
            if (parsed == null) continue;
            boolean[] doors = ConnectivityAudit.localDoorFaces(parsed);
            for (Rotation r : FACING_ROTATIONS) {
                int score = 0;
                for (Direction face : required) if (ConnectivityAudit.worldFaceHasDoor(doors, r, face)) score++;
                // Strict greater-than keeps the earliest variant and rotation among equal scores.
                // bestScore starts at -1, so the first rotation of the first readable variant is
                // always recorded.
                if (score > bestScore) {
                    bestScore = score; bestTemplate = entry.path(); bestParsed = parsed; bestRotation = r;
                }
                if (bestScore == required.length) break;
            }
            if (bestScore == required.length) break;
        }
        // bestRotation is null only when no entry loaded. place() then goes through
        // resolveVariant, which logs the pool.
        if (bestRotation == null) return place(poolPath, Rotation.NONE, gx, gy, gz);
        // The face count is part of the log key, so three- and four-face callers warn separately.
        if (bestScore < required.length && loggedNoDoor.add(poolPath + "#opening" + required.length)) {
            Shuruis_dmz_dungeons.LOGGER.warn(
                    "[{}] Best variant of '{}' opens on only {} of the {} faces this position needs; a room beside it may not connect."
                            + " Check the pool's assets.",
                    "dmz_ragnarok", poolPath, bestScore, required.length);
        }
        return placeResolved(poolPath, bestTemplate, bestParsed, bestRotation, gx, gy, gz, true);
    }

    /** {@link #BLOCK_OVERLAP} when any cell of the footprint is already taken, else {@link #BLOCK_NONE}. */
    private int reserveBlocker(int gx, int gy, int gz, int cellsX, int cellsZ) {
        for (int dx = 0; dx < cellsX; dx++)
            for (int dz = 0; dz < cellsZ; dz++) {
                if (used.contains(GridModel.cellKey(gx + dx, gy, gz + dz))) return BLOCK_OVERLAP;
            }
        return BLOCK_NONE;
    }

    /** Reserve every cell of a {@code cellsX × cellsZ} footprint. */
    private void reserve(int gx, int gy, int gz, int cellsX, int cellsZ) {
        for (int dx = 0; dx < cellsX; dx++)
            for (int dz = 0; dz < cellsZ; dz++) {
                used.add(GridModel.cellKey(gx + dx, gy, gz + dz));
            }
    }

    /**
     * Scan a placed template's blocks and latch each marker to a world position: enemy markers
     * (see {@link #enemyMarkerLocal}) and containers (chests, barrels, and any block whose name
     * contains "chest").
     */
    private void harvestMarkers(GridPlacement placement, RoomTemplates.ParsedTemplate parsed) {
        for (RoomTemplates.RawBlock block : parsed.blocks) {
            // Skips blocks whose state index falls outside the palette.
            if (block.state() < 0 || block.state() >= parsed.palette.size()) continue;
            RoomTemplates.PaletteEntry entry = parsed.palette.get(block.state());
            String name = entry.name();
            if (name == null) continue;
            int[] enemyLocal = enemyMarkerLocal(entry, block);
            if (enemyLocal != null) {
                placement.enemyMarkers.add(GridModel.worldPos(origin,
                        placement.gx, placement.gy, placement.gz, placement.rotation,
                        parsed.sizeX, parsed.sizeZ,
                        enemyLocal[0], enemyLocal[1], enemyLocal[2]));
                // The enemy check runs first, so a marker block is never also a crate.
                continue; // an enemy marker is not also a chest marker
            }
            // contains("chest") already covers both chest tests, so any block with "chest"
            // anywhere in its id becomes a crate marker. Barrel is matched only by its exact name.
            boolean chest = name.equals("minecraft:chest") || name.equals("minecraft:barrel")
                    || name.endsWith(":chest") || name.contains("chest");
            if (!chest) continue; // only latchable containers are marked
            placement.chestMarkers.add(GridModel.worldPos(origin,
                    placement.gx, placement.gy, placement.gz, placement.rotation,
                    parsed.sizeX, parsed.sizeZ, block.x(), block.y(), block.z()));
        }
    }

    /**
     * Local position of an enemy marker: two blocks below a block whose name ends in
     * {@code spawner_rune}, or the block in front of a {@code minecraft:jigsaw} whose {@code pool}
     * ends in {@code spawn_rune} or {@code spawn_rune_and_chest}; {@code null} otherwise.
     */
    private static int[] enemyMarkerLocal(RoomTemplates.PaletteEntry entry, RoomTemplates.RawBlock block) {
        String name = entry.name();
        if (name == null) return null;
        if (name.endsWith("spawner_rune")) {
            // Two blocks below the rune, in template-local coordinates before rotation.
            return new int[] { block.x(), block.y() - 2, block.z() };
        }
        if (!"minecraft:jigsaw".equals(name)) return null;
        CompoundTag be = block.nbt();
        // A jigsaw without block-entity data is treated as having an empty pool and yields no
        // marker.
        String pool = be == null ? "" : be.m_128461_("pool");
        if (!pool.endsWith("spawn_rune") && !pool.endsWith("spawn_rune_and_chest")) return null;
        Direction front = jigsawFront(entry.properties());
        if (front == null) return null;
        // One block past the jigsaw in the direction its front points.
        return new int[] { block.x() + front.m_122429_(),
                block.y() + front.m_122430_(),
                block.z() + front.m_122431_() };
    }

    /** The jigsaw block's front, read from the palette {@code orientation} property; {@code null}
     *  when it is missing or unknown. */
    private static Direction jigsawFront(CompoundTag properties) {
        if (properties == null) return null;
        String orient = properties.m_128461_("orientation");
        if (orient == null || orient.isEmpty()) return null;
        for (FrontAndTop ft : FrontAndTop.values()) {
            // An orientation that matches no FrontAndTop value falls through to null, and that
            // jigsaw yields no marker.
            if (ft.m_7912_().equals(orient)) return ft.m_122625_();
        }
        return null;
    }

    /**
     * Re-derive a room's enemy spawn markers from its stored template, the same way
     * {@link #harvestMarkers} does.
     *
     * @return the marker world positions, empty when the template is unknown or holds no enemy marker
     */
    public static List<BlockPos> recomputeEnemyMarkers(
            MinecraftServer server, BlockPos origin, GridPlacement placement) {
        List<BlockPos> out = new ArrayList<>();
        // Uses the stored template path, not the pool, so the same variant is re-read rather than
        // re-rolled.
        if (placement == null || placement.templatePath == null || placement.templatePath.isBlank()) {
            return out;
        }
        RoomTemplates.ParsedTemplate parsed = RoomTemplates.loadTemplate(server, placement.templatePath);
        if (parsed == null) return out;
        for (RoomTemplates.RawBlock block : parsed.blocks) {
            if (block.state() < 0 || block.state() >= parsed.palette.size()) continue;
            // enemyMarkerLocal handles a null name itself. Only enemy markers are rebuilt here,
            // not crates.
            int[] local = enemyMarkerLocal(parsed.palette.get(block.state()), block);
            if (local == null) continue;
            out.add(GridModel.worldPos(origin, placement.gx, placement.gy, placement.gz,
                    placement.rotation, parsed.sizeX, parsed.sizeZ, local[0], local[1], local[2]));
        }
        return out;
    }

    /** Record a room as a portal room. */
    private void markPortal(GridPlacement placement) {
        // A failed placement arrives as null and is ignored, so that room simply gets no portal.
        if (placement != null) portalRooms.add(placement);
    }

    /** Add a portal marker one block above the cell's minimum corner, centred on the footprint. */
    private void addPortalMarker(GridPlacement placement, int cellsX, int cellsZ) {
        BlockPos min = GridModel.cellMinCorner(origin, placement.gx, placement.gy, placement.gz);
        // With cellsX = cellsZ = 1 the offset is (8, 1, 8): the middle of a 16-block cell, one
        // block above its minimum corner.
        placement.portalMarkers.add(min.m_7918_(cellsX * 16 / 2, 1, cellsZ * 16 / 2));
    }
}
