package net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.bravotec.dev.shuruis_dmz_dungeons.Shuruis_dmz_dungeons;

/**
 * Checks whether the generated dungeon is walkable room-to-room, i.e. whether adjacent
 * single-cell rooms have doorways facing each other. Purely a diagnostic: it only reads
 * templates and the level and logs summaries; it never changes a placement or a block.
 *
 * <p>A room's doors are derived from the template geometry: a perimeter stretch at least two
 * columns wide that is clear for two blocks of height on both the outer and the inner row.
 * Multi-cell rooms are counted but not pair-checked.
 */
public final class ConnectivityAudit {

    /**
     * Face indices are N,S,E,W, which is not clockwise order. rotateFace maps them through its own
     * clockwise table, so changing these values means changing that table too.
     */
    private static final int N = 0, S = 1, E = 2, W = 3;

    private ConnectivityAudit() {}

    /**
     * Runs the audit and logs a one-line summary. Failures are swallowed into a warning:
     * this is a diagnostic, it must never abort generation.
     */
    public static void audit(MinecraftServer server, List<GridPlacement> placements, String style) {
        try {
            run(server, placements, style);
        } catch (Throwable t) {
            // Catches Throwable, not just Exception, so even an Error raised while loading
            // templates is logged and never reaches the generator.
            Shuruis_dmz_dungeons.LOGGER.warn("[{}] Connectivity audit skipped ({}).", "dmz_ragnarok", t.toString());
        }
    }

    private static void run(MinecraftServer server, List<GridPlacement> placements, String style) {
        // Per-cell world door faces for single-cell rooms, keyed by the grid cell they occupy.
        Map<Long, boolean[]> singleCell = new HashMap<>();
        int multiCell = 0;
        for (GridPlacement p : placements) {
            RoomTemplates.ParsedTemplate parsed = RoomTemplates.loadTemplate(server, p.templatePath);
            if (parsed == null) {
                continue;
            }
            int cellsX = GridModel.footprintCellsX(p.rotation, parsed.sizeX, parsed.sizeZ);
            int cellsZ = GridModel.footprintCellsZ(p.rotation, parsed.sizeX, parsed.sizeZ);
            // Only a footprint of exactly 1x1 cells takes part in the pair check. For example, a
            // 1x2 room after rotation is counted in multiCell and skipped.
            if (cellsX != 1 || cellsZ != 1) {
                multiCell++; // multi-cell rooms are counted but not pair-checked
                continue;
            }
            boolean[] local = localDoors(parsed);
            // Doors are stored already rotated into grid space, so tally can compare a room's E
            // face with its neighbour's W face directly.
            singleCell.put(GridModel.cellKey(p.gx, p.gy, p.gz), worldDoors(local, p.rotation));
        }

        // Check the +X and +Z neighbour of each cell, so every horizontal adjacency is seen once.
        // Two single-cell rooms are connected when both have a doorway on their shared face.
        int adjacentPairs = 0;
        int connectedPairs = 0;
        for (GridPlacement p : placements) {
            long self = GridModel.cellKey(p.gx, p.gy, p.gz);
            boolean[] selfDoors = singleCell.get(self);
            if (selfDoors == null) {
                continue; // multi-cell or unloadable room, not part of the pair check
            }
            // The E face of self meets the W face of the +X neighbour, and S meets N for the +Z
            // neighbour. counter[0] must be read right after each call, because the next tally
            // call overwrites it.
            connectedPairs += tally(singleCell, selfDoors, self, p.gx + 1, p.gy, p.gz, E, W, counter);
            adjacentPairs += counter[0];
            connectedPairs += tally(singleCell, selfDoors, self, p.gx, p.gy, p.gz + 1, S, N, counter);
            adjacentPairs += counter[0];
        }

        Shuruis_dmz_dungeons.LOGGER.info(
                "[{}] Connectivity audit ({}): {} of {} adjacent single-cell room pairs have aligned doorways "
                        + "({} multi-cell room(s) not paired). A low ratio means neighbouring rooms present solid walls to each other.",
                "dmz_ragnarok", style, connectedPairs, adjacentPairs, multiCell);
    }

    /**
     * World-space variant: inspects the placed level and tests whether each adjacent pair of
     * single-cell rooms is physically walkable through. A pair passes when the shared face has
     * at least two contiguous columns that are clear for two blocks above the cell floor on both
     * sides of the boundary. Also logs how open the spawn room is and how deep the corridor hole
     * shaft goes. Failures are swallowed into a warning.
     */
    public static void auditWorld(ServerLevel level, List<GridPlacement> placements, BlockPos origin, String style) {
        try {
            runWorld(level, placements, origin, style);
        } catch (Throwable t) {
            Shuruis_dmz_dungeons.LOGGER.warn("[{}] World connectivity audit skipped ({}).",
                    "dmz_ragnarok", t.toString());
        }
    }

    private static void runWorld(ServerLevel level, List<GridPlacement> placements, BlockPos origin, String style) {
        Map<Long, GridPlacement> singleCell = new HashMap<>();
        int multiCell = 0;
        for (GridPlacement p : placements) {
            RoomTemplates.ParsedTemplate parsed = RoomTemplates.loadTemplate(level.m_7654_(), p.templatePath);
            // Unlike the template audit, an unloadable template counts here as a single-cell room.
            // This check reads placed blocks, so it does not need the template.
            int cellsX = parsed == null ? 1 : GridModel.footprintCellsX(p.rotation, parsed.sizeX, parsed.sizeZ);
            int cellsZ = parsed == null ? 1 : GridModel.footprintCellsZ(p.rotation, parsed.sizeX, parsed.sizeZ);
            if (cellsX != 1 || cellsZ != 1) {
                multiCell++; // multi-cell rooms are counted but not pair-checked
                continue;
            }
            singleCell.put(GridModel.cellKey(p.gx, p.gy, p.gz), p);
        }

        int adjacentPairs = 0;
        int connectedPairs = 0;
        // Each cell looks only at its east and south neighbour, so every horizontal adjacency is
        // counted exactly once.
        for (GridPlacement p : singleCell.values()) {
            GridPlacement east = singleCell.get(GridModel.cellKey(p.gx + 1, p.gy, p.gz));
            if (east != null) {
                adjacentPairs++;
                // Shared face on the +X side of p: the boundary plane is east's minX.
                if (faceOpenX(level, origin, p.gx + 1, p.gy, p.gz)) {
                    connectedPairs++;
                }
            }
            GridPlacement south = singleCell.get(GridModel.cellKey(p.gx, p.gy, p.gz + 1));
            if (south != null) {
                adjacentPairs++;
                // Shared face on the +Z side: the boundary plane is south's minZ.
                if (faceOpenZ(level, origin, p.gx, p.gy, p.gz + 1)) {
                    connectedPairs++;
                }
            }
        }

        Shuruis_dmz_dungeons.LOGGER.info(
                "[{}] World connectivity audit ({}): {} of {} adjacent single-cell room pairs are actually walkable "
                        + "through ({} multi-cell room(s) not paired).",
                "dmz_ragnarok", style, connectedPairs, adjacentPairs, multiCell);

        auditSpawnOpen(level, placements, origin, style);
        auditHoleShaft(level, placements, origin, style);
    }

    /**
     * Face between cell {@code gx-1} and {@code gx} on the X boundary plane. True when at least
     * {@code 2} contiguous columns are clear for two blocks above the floor on <em>both</em> sides
     * of the plane.
     */
    private static boolean faceOpenX(ServerLevel level, BlockPos origin, int gx, int gy, int gz) {
        // Each grid cell spans 16 blocks per axis. Both sides of the plane are sampled, one block
        // west (bx-1) and one block east (bx).
        int bx = origin.m_123341_() + gx * 16;   // plane between west (bx-1) and east (bx)
        int y0 = origin.m_123342_() + gy * 16;
        int z0 = origin.m_123343_() + gz * 16;
        int run = 0;
        for (int dz = 0; dz < 16; dz++) {
            boolean open = passableCol(level, bx - 1, y0, z0 + dz) && passableCol(level, bx, y0, z0 + dz);
            // ++run is only evaluated when the column is open. Two consecutive open columns return
            // early, and any closed column restarts the count.
            if (open && ++run >= 2) {
                return true;
            }
            if (!open) {
                run = 0;
            }
        }
        return false;
    }

    /** Same as {@link #faceOpenX} but for a boundary on the Z planes (between {@code gz-1} and {@code gz}). */
    private static boolean faceOpenZ(ServerLevel level, BlockPos origin, int gx, int gy, int gz) {
        int bz = origin.m_123343_() + gz * 16;   // plane between north (bz-1) and south (bz)
        int y0 = origin.m_123342_() + gy * 16;
        int x0 = origin.m_123341_() + gx * 16;
        int run = 0;
        for (int dx = 0; dx < 16; dx++) {
            boolean open = passableCol(level, x0 + dx, y0, bz - 1) && passableCol(level, x0 + dx, y0, bz);
            if (open && ++run >= 2) {
                return true;
            }
            if (!open) {
                run = 0;
            }
        }
        return false;
    }

    /**
     * Logs how many of the four faces of the spawn room (the first placement with portal markers
     * or a room type ending in "spawn") are open.
     */
    private static void auditSpawnOpen(ServerLevel level, List<GridPlacement> placements, BlockPos origin, String style) {
        GridPlacement spawn = null;
        for (GridPlacement p : placements) {
            // && binds tighter than ||, so any placement with portal markers qualifies whatever
            // its roomType is.
            if (!p.portalMarkers.isEmpty() || p.roomType != null && p.roomType.endsWith("spawn")) {
                spawn = p;
                break;
            }
        }
        if (spawn == null) {
            return;
        }
        int openFaces = 0;
        // faceOpenX at spawn.gx is the west face and at gx+1 the east face; faceOpenZ at gz and
        // gz+1 are north and south. Neighbouring cells need not be placed, because only blocks are
        // read.
        if (faceOpenX(level, origin, spawn.gx, spawn.gy, spawn.gz)) {
            openFaces++;
        }
        if (faceOpenX(level, origin, spawn.gx + 1, spawn.gy, spawn.gz)) {
            openFaces++;
        }
        if (faceOpenZ(level, origin, spawn.gx, spawn.gy, spawn.gz)) {
            openFaces++;
        }
        if (faceOpenZ(level, origin, spawn.gx, spawn.gy, spawn.gz + 1)) {
            openFaces++;
        }
        Shuruis_dmz_dungeons.LOGGER.info(
                "[{}] World connectivity audit ({}): spawn room '{}' has {}/4 open faces (>0 means it is not a sealed box).",
                "dmz_ragnarok", style, spawn.roomType, openFaces);
    }

    /** Logs how deep the open shaft below the first corridor_hole room goes (at most 16 blocks). */
    private static void auditHoleShaft(ServerLevel level, List<GridPlacement> placements, BlockPos origin, String style) {
        GridPlacement hole = null;
        for (GridPlacement p : placements) {
            if (p.roomType != null && p.roomType.contains("corridor_hole")) {
                hole = p;
                break;
            }
        }
        if (hole == null) {
            return;
        }
        int cx = origin.m_123341_() + hole.gx * 16 + 8;
        int cz = origin.m_123343_() + hole.gz * 16 + 8;
        int floorY = origin.m_123342_() + hole.gy * 16;
        // Count passable blocks straight down from just below the cell floor at the cell centre.
        int dropped = 0;
        // Scans dy = -1 down to -16, so the result is 0..16. It stops at the first block with a
        // collision shape, and fluids count as open shaft.
        for (int dy = -1; dy >= -16; dy--) {
            if (!passable(level, new BlockPos(cx, floorY + dy, cz))) {
                break;
            }
            dropped++;
        }
        Shuruis_dmz_dungeons.LOGGER.info(
                "[{}] World connectivity audit ({}): corridor_hole drops {} block(s) of open shaft below its "
                        + "floor (a real shaft is several blocks, not a 1-block sliver).",
                "dmz_ragnarok", style, dropped);
    }

    /** A player-tall opening {@code [floor+1, floor+2]} at a 1-wide column above the cell floor. */
    private static boolean passableCol(ServerLevel level, int x, int floorY, int z) {
        // The floor block itself is not tested; only the two blocks above it must be clear.
        return passable(level, new BlockPos(x, floorY + 1, z)) && passable(level, new BlockPos(x, floorY + 2, z));
    }

    /** Passable when the block has an empty collision shape, so fluids count as passable too. */
    private static boolean passable(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // Only the collision shape counts, so non-colliding blocks such as fluids or plants read
        // as passable.
        return state.m_60812_(level, pos).m_83281_();
    }

    /** Single-block passability: true for any block with an empty collision shape. */
    public static boolean isPassable(ServerLevel level, BlockPos pos) {
        return passable(level, pos);
    }

    /**
     * Longest contiguous run of columns open on both sides of the X boundary plane of cell
     * {@code gx}, measured two blocks above the cell floor. Returns the centre of that run as an
     * offset (0..15) along the face, or -1 if no run of {@code >= 2} columns is open.
     */
    public static int openRunCentreX(ServerLevel level, BlockPos origin, int gx, int gy, int gz) {
        int bx = origin.m_123341_() + gx * 16;   // plane between west (bx-1) and east (bx)
        int y0 = origin.m_123342_() + gy * 16;
        int z0 = origin.m_123343_() + gz * 16;
        return longestRunCentre(level, /*alongX=*/true, bx, y0, z0);
    }

    /** Same as {@link #openRunCentreX} but for the Z boundary plane of cell {@code gz}. */
    public static int openRunCentreZ(ServerLevel level, BlockPos origin, int gx, int gy, int gz) {
        int bz = origin.m_123343_() + gz * 16;   // plane between north (bz-1) and south (bz)
        int y0 = origin.m_123342_() + gy * 16;
        int x0 = origin.m_123341_() + gx * 16;
        return longestRunCentre(level, /*alongX=*/false, bz, y0, x0);
    }

    private static int longestRunCentre(ServerLevel level, boolean alongX, int boundary, int y0, int base) {
        int bestStart = -1;
        int bestLen = 0;
        int runStart = -1;
        int runLen = 0;
        for (int d = 0; d < 16; d++) {
            boolean open = alongX
                    ? (passableCol(level, boundary - 1, y0, base + d) && passableCol(level, boundary, y0, base + d))
                    : (passableCol(level, base + d, y0, boundary - 1) && passableCol(level, base + d, y0, boundary));
            if (open) {
                if (runLen == 0) {
                    runStart = d;
                }
                runLen++;
                // The strict > keeps the earliest run when two runs are equally long.
                if (runLen > bestLen) {
                    bestLen = runLen;
                    bestStart = runStart;
                }
            } else {
                runLen = 0;
            }
        }
        if (bestLen < 2) {
            return -1;
        }
        // Example: a run starting at 4 with length 5 (columns 4..8) gives 4 + 2 = 6. For even
        // lengths the upper middle is chosen, so length 4 (columns 4..7) also gives 6.
        return bestStart + bestLen / 2;
    }

    /**
     * One-line summary of the enclosure pass: adjacent pairs, how many got a clear opening, how
     * many failed (and how many of those from a floor-height mismatch), how many outward openings
     * were sealed and how many blocks sealing placed. Warns when sealing placed 1000 or more blocks.
     */
    public static void reportEnclosure(ServerLevel level, String style, int adjacentPairs,
                                       int pairsPassed, int pairsFailed, int floorMismatch,
                                       int sealedOpenings, int sealBlocks, boolean hadLowerLevel,
                                       boolean lowerReachable) {
        String floor = hadLowerLevel ? (lowerReachable ? "yes" : "NO") : "n/a (single level)";
        // The floor-mismatch breakdown is only appended when something failed.
        String why = pairsFailed > 0
                ? " (" + floorMismatch + " from a floor-height mismatch too large to bridge, the rest still obstructed)"
                : "";
        Shuruis_dmz_dungeons.LOGGER.info(
                "[{}] Enclosure pass ({}): {} adjacent placed pair(s); {} given a clear 3x3 opening; {} failed{}; "
                        + "{} outward opening(s) sealed; {} block(s) placed by sealing. Every level boundary has a walkable drop: {}.",
                "dmz_ragnarok", style, adjacentPairs, pairsPassed, pairsFailed, why,
                sealedOpenings, sealBlocks, floor);
        // At 1000 or more sealing blocks, the warning is logged in addition to the info line.
        if (sealBlocks >= 1000) {
            Shuruis_dmz_dungeons.LOGGER.warn(
                    "[{}] Enclosure pass ({}): sealing placed {} blocks, which is in the thousands. That usually means "
                            + "a whole room face was treated as an opening rather than a hole; check the per-face warnings above.",
                    "dmz_ragnarok", style, sealBlocks);
        }
    }

    /** Shared out-parameter for {@link #tally}: the neighbour count of the last call. */
    private static final int[] counter = new int[1];

    /**
     * Check the shared face between cell {@code self} and the neighbour at {@code (nx,ny,nz)}.
     * Returns 1 if both rooms have a doorway on the facing side ({@code selfFace} of {@code self}
     * and {@code nbFace} of the neighbour), else 0; sets {@code outCount[0]} to 1 when a neighbour
     * exists there at all (else 0).
     */
    private static int tally(Map<Long, boolean[]> cells, boolean[] selfDoors, long self,
                             int nx, int ny, int nz, int selfFace, int nbFace, int[] outCount) {
        // A missing neighbour covers empty cells, multi-cell rooms and unloadable templates alike;
        // all of them count as not adjacent.
        boolean[] nb = cells.get(GridModel.cellKey(nx, ny, nz));
        if (nb == null) {
            outCount[0] = 0;
            return 0;
        }
        outCount[0] = 1;
        return (selfDoors[selfFace] && nb[nbFace]) ? 1 : 0;
    }

    // ---- Door derivation ----

    /** Local-space (N=0,S=1,E=2,W=3) door faces of a template, as derived by {@link #localDoors}. */
    public static boolean[] localDoorFaces(RoomTemplates.ParsedTemplate parsed) {
        return localDoors(parsed);
    }

    /**
     * True when the room's local door faces, rotated into the grid by {@code rotation}, include
     * {@code worldDir}. Vertical directions never have a door.
     */
    public static boolean worldFaceHasDoor(boolean[] localDoors, Rotation rotation, Direction worldDir) {
        int idx = faceIndex(worldDir);
        // The idx >= 0 check short-circuits, so UP and DOWN never index the array.
        return idx >= 0 && worldDoors(localDoors, rotation)[idx];
    }

    private static int faceIndex(Direction d) {
        return switch (d) {
            case NORTH -> N;
            case SOUTH -> S;
            case EAST -> E;
            case WEST -> W;
            default -> -1; // vertical: rooms never open up or down
        };
    }

    /**
     * Local-space (N=0,S=1,E=2,W=3) door faces. Solid blocks are every palette block that is not
     * skipped, forced to air or plain air. A face has a door when, for a body of two blocks starting
     * 1 to 3 blocks above the lowest solid block, at least two contiguous columns are clear on both
     * the perimeter row and the row just inside it.
     */
    private static boolean[] localDoors(RoomTemplates.ParsedTemplate parsed) {
        int sx = parsed.sizeX;
        int sy = parsed.sizeY;
        int sz = parsed.sizeZ;

        Set<Long> solid = new HashSet<>();
        int minY = Integer.MAX_VALUE;
        for (RoomTemplates.RawBlock b : parsed.blocks) {
            // Palette indices outside the palette are skipped instead of throwing.
            if (b.state() < 0 || b.state() >= parsed.palette.size()) {
                continue;
            }
            RoomTemplates.SourceBlock sb = RoomTemplates.sourceBlock(parsed.palette.get(b.state()), b.nbt());
            if (sb.skip() || sb.forceAir() || "minecraft:air".equals(sb.name())) {
                continue;
            }
            solid.add(pack(b.x(), b.y(), b.z()));
            minY = Math.min(minY, b.y());
        }
        // With no solid block the floor is taken as 0. Since nothing is solid, every face probes
        // as open wherever the template is tall enough.
        if (minY == Integer.MAX_VALUE) {
            minY = 0;
        }

        boolean[] doors = new boolean[4];
        // Probe the two-block body at three heights above the floor, stopping at the template top.
        for (int base = 0; base <= 2; base++) {
            // Example: minY = 0 and sy = 5 gives bodies 1..2, 2..3 and 3..4. With sy = 4 the third
            // body is skipped because bodyHigh 4 reaches sy.
            int bodyLow = minY + 1 + base;
            int bodyHigh = bodyLow + 1;
            // Bodies must lie inside the template height. Because the loop breaks here, a template
            // too short for the first body gets no doors at all.
            if (bodyHigh >= sy) {
                break;
            }
            // N is row z=0 with inward row z=1, and S is row z=sz-1 with inward row sz-2. W and E
            // scan along z at x=0 and x=sx-1. The |= means an opening at any one of the three
            // heights is enough.
            doors[N] |= edgeOpen(solid, sx, bodyLow, bodyHigh, true, 0, 1);
            doors[S] |= edgeOpen(solid, sx, bodyLow, bodyHigh, true, sz - 1, sz - 2);
            doors[W] |= edgeOpen(solid, sz, bodyLow, bodyHigh, false, 0, 1);
            doors[E] |= edgeOpen(solid, sz, bodyLow, bodyHigh, false, sx - 1, sx - 2);
        }
        return doors;
    }

    /**
     * True when two adjacent columns along perimeter row {@code line} are clear at both
     * {@code yLow} and {@code yHigh}, on that row and on the inward row {@code inward}: a real
     * doorway needs player-tall clearance, not a single 1-high hole.
     */
    private static boolean edgeOpen(Set<Long> solid, int span, int yLow, int yHigh,
                                    boolean alongX, int line, int inward) {
        int run = 0;
        for (int i = 0; i < span; i++) {
            boolean open;
            if (alongX) {
                // All four blocks must be clear: both heights on both the perimeter row and the
                // inward row, at the same column.
                open = passable(solid, i, yLow, line) && passable(solid, i, yHigh, line)
                        && passable(solid, i, yLow, inward) && passable(solid, i, yHigh, inward);
            } else {
                open = passable(solid, line, yLow, i) && passable(solid, line, yHigh, i)
                        && passable(solid, inward, yLow, i) && passable(solid, inward, yHigh, i);
            }
            if (open) {
                run++;
                if (run >= 2) {
                    return true; // a 2-wide passage
                }
            } else {
                run = 0;
            }
        }
        return false;
    }

    private static boolean passable(Set<Long> solid, int x, int y, int z) {
        return !solid.contains(pack(x, y, z));
    }

    /** Map local doors onto the grid (N,S,E,W) by the placement rotation. */
    private static boolean[] worldDoors(boolean[] local, Rotation rotation) {
        boolean[] w = new boolean[4];
        for (int f = 0; f < 4; f++) {
            if (local[f]) {
                w[rotateFace(f, rotation)] = true;
            }
        }
        return w;
    }

    /** The face index that local face {@code f} ends up on after rotating the room by {@code r}. */
    private static int rotateFace(int f, Rotation r) {
        // Rotate the face index clockwise 90 deg per step, no rotation = 0.
        // CW order is N,E,S,W, i.e. indexes 0,2,1,3.
        int[] cw = {N, E, S, W};
        // Find f's position in cw, then advance by the rotation steps.
        int idx = 0;
        for (int i = 0; i < 4; i++) {
            if (cw[i] == f) {
                idx = i;
                break;
            }
        }
        // NONE and any other value fall to 0 steps, leaving the face unchanged.
        int steps = switch (r) {
            case CLOCKWISE_90 -> 1;
            case CLOCKWISE_180 -> 2;
            case COUNTERCLOCKWISE_90 -> 3;
            default -> 0;
        };
        // Example: local E (2) sits at clockwise position 1. CLOCKWISE_90 moves it to position 2,
        // which is S (1).
        return cw[(idx + steps) % 4];
    }

    /** Packs template-local (x,y,z) into a 30-bit key, 10 bits per axis. */
    private static long pack(int x, int y, int z) {
        // Each axis is masked to 10 bits, so only 0..1023 packs uniquely; other values wrap, for
        // example -1 becomes 1023. Example: pack(1,2,3) = (1<<20)|(2<<10)|3 = 1050627.
        return ((long) (x & 0x3FF) << 20) | ((long) (y & 0x3FF) << 10) | (z & 0x3FF);
    }
}
