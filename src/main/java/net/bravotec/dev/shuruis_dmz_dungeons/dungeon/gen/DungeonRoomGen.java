/*
 * Schedules and drives the background construction of dungeon floors. beginFloor and
 * beginBossFloor work out a floor's origin from its layout cell and a stored or sampled ground
 * height, then create or repair the stored layout. They queue only the stages whose completion
 * flags are still unset into a FloorBuild, kept in ACTIVE under the floor number. tick advances
 * each build's current stage, polls the next stage when one reports done, and drops a build once
 * its queue drains. After that it holds non-spectator players inside any build's radius and shows
 * them the progress. The landing helpers find where a player should stand, and onServerStopping
 * aborts all stages and clears the shared state.
 */
package net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.bravotec.dev.sdu.modules.SuiteModules;
import net.bravotec.dev.shuruis_dmz_dungeons.Config;
import net.bravotec.dev.shuruis_dmz_dungeons.KeyGate;
import net.bravotec.dev.shuruis_dmz_dungeons.Shuruis_dmz_dungeons;
import net.bravotec.dev.shuruis_dmz_dungeons.block.DungeonCrateLoot;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.DungeonFloorConfig;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.DungeonFloorLayout;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.DungeonFloorManager;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.DungeonFloors;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen.pipeline.ThemeTemplateCache;

public final class DungeonRoomGen {

    /**
     * Running builds keyed by floor number. While a floor has an entry here, beginFloor,
     * beginBossFloor and restoreArena queue nothing new for it. Entries leave only when their
     * stage queue empties in tick, or when everything is cleared on shutdown.
     */
    private static final Map<Integer, FloorBuild> ACTIVE = new HashMap<>();

    /**
     * The position each frozen player is held at, taken the first tick they are inside a build's
     * radius, and dropped once no running build holds them.
     */
    private static final Map<UUID, Vec3> FROZEN = new HashMap<>();
    /**
     * The last progress percentage shown to each held player, used to skip repeat action-bar
     * messages. It is pruned to the same held set as FROZEN.
     */
    private static final Map<UUID, Integer> LAST_PCT = new HashMap<>();
    /**
     * Lower bound on the freeze radius, in blocks. A size of 400 gives 400/2+32 = 232, which wins.
     * A size of 200 gives 132, so 208 is used.
     */
    private static final double MIN_FREEZE_RADIUS = 208.0D;

    /**
     * Blocks above the level's minimum Y that resolveFloorGroundY prefers as the lowest ground
     * level for a room floor.
     */
    static final int REQUIRED_HEADROOM_BELOW = 80;

    private DungeonRoomGen() {}

    // A floor's in-progress background build: staged budgeted tasks run strictly in order,
    // one after another, until the queue is empty.
    private static final class FloorBuild {
        final ServerLevel level;
        final BlockPos origin;
        final double freezeRadius;
        /**
         * Stages still waiting to run. current holds the stage being ticked, which was taken from
         * the head of this deque.
         */
        final Deque<BudgetedBuildTask> stages = new ArrayDeque<>();
        BudgetedBuildTask current;

        FloorBuild(ServerLevel level, BlockPos origin, int size) {
            this.level = level;
            this.origin = origin;
            // The radius is half the floor size plus a 32-block margin, and never less than
            // MIN_FREEZE_RADIUS.
            this.freezeRadius = Math.max(MIN_FREEZE_RADIUS, (size / 2.0D) + 32.0D);
        }

        /** Whether a column lies within the freeze radius of this build. */
        boolean holds(double x, double z) {
            // Distance is measured from the centre of the origin block's column, hence the 0.5
            // offsets. The test is horizontal only, so a player's height never matters.
            double dx = x - (origin.m_123341_() + 0.5D);
            double dz = z - (origin.m_123343_() + 0.5D);
            // Comparing squared values avoids a square root. A point exactly on the radius counts
            // as held.
            return dx * dx + dz * dz <= freezeRadius * freezeRadius;
        }
    }

    /**
     * True only while the last freezePlayers pass held the player. The entry is dropped on the
     * first pass in which no build holds them.
     */
    public static boolean isFrozen(UUID playerId) {
        return FROZEN.containsKey(playerId);
    }

    /**
     * Returns the floor's origin, or null when floors are disabled, the level is null, or no
     * registry or config exists. The origin is returned even when a build is already running or
     * nothing is left to build.
     */
    public static BlockPos beginFloor(MinecraftServer server, ServerLevel level, int floor) {
        if (!DungeonFloorManager.floorsEnabled() || level == null) return null;
        DungeonFloors f = DungeonFloors.get(server);
        if (f == null) return null;
        DungeonFloorConfig cfg = f.get(floor);
        if (cfg == null) return null;
        // Boss floors take the arena path, which stands on the sampled surface instead of the
        // headroom-adjusted ground.
        if (cfg.isBoss()) return beginBossFloor(server, level, f, cfg, floor);

        BlockPos cell = DungeonFloorLayout.cellCentre(floor, f.relocationEpoch(floor));
        DungeonRoomLayout layout = f.getLayout(floor);
        // A stored origin Y wins, so the floor keeps its height across calls. MIN_VALUE marks a
        // layout saved without one, and then the ground is sampled.
        int groundY = layout != null && layout.originY != Integer.MIN_VALUE
            ? layout.originY
            : resolveFloorGroundY(level, cell.m_123341_(), cell.m_123343_());
        BlockPos origin = new BlockPos(cell.m_123341_(), groundY, cell.m_123343_());
        // A build already queued for this floor is left alone, and only its origin is reported.
        if (ACTIVE.containsKey(floor)) return origin;

        // The flags say built, but the barrier cap is absent in this world. Both the generated
        // flag and the layout are wiped, so every stage below is queued again.
        if (f.isGenerated(floor) && !terrainPresent(level, origin)) {
            Shuruis_dmz_dungeons.LOGGER.warn(
                "[{}] Floor {} is flagged built but its terrain is missing at {} on this server; rebuilding it locally.",
                "dmz_ragnarok", floor, origin);
            f.clearGenerated(floor);
            f.clearLayout(floor);
            layout = null;
        }

        if (layout == null) {
            // The floor seed is XORed with a fixed constant, so the layout draws from a seed
            // distinct from the raw floor seed.
            long seed = DungeonFloorLayout.floorSeed(floor) ^ 0x524F4F4DL;
            LayoutStyle style = LayoutStyle.byName(cfg.layoutStyle, Config.defaultLayoutStyle(seed));
            // A size is rolled from the style only while the config still holds the global default
            // size, so an explicitly set size is kept. The roll is clamped to 64..1120: a roll of
            // 1500 stores 1120, and a roll of 40 stores 64.
            if (cfg.size == Config.dungeonFloorSize) {
                // A second fixed XOR on the layout seed keeps the size roll repeatable for the
                // same floor.
                RandomSource sizeRng = RandomSource.m_216335_(seed ^ 0x53495A45L);
                int sz = Math.max(64, Math.min(1120, style.rollSizeBlocks(sizeRng)));
                if (sz != cfg.size) f.setSize(floor, sz);
            }
            layout = LayoutGenerator.generate(server, origin, seed, style,
                cfg.clampedSize(), cfg.clampedDepth(), level.m_141937_());
            // The ground Y is stored in the layout, so later calls reuse it through the check near
            // the top.
            layout.originY = groundY;
            f.setLayout(floor, layout);
        } else if (layout.originY == Integer.MIN_VALUE) {
            layout.originY = groundY;
            f.setLayout(floor, layout);
        }

        // Stages run strictly in the order added: barrier box, rooms, enclosure, ground plane,
        // connections, crates, spawners. Each is added only while its flag is unset, and each
        // one's completion callback marks that step.
        FloorBuild build = new FloorBuild(level, origin, cfg.clampedSize());
        // The barrier box spans the level's full height range, and its completion marks the floor
        // as generated.
        if (!f.isGenerated(floor)) {
            int minY = level.m_141937_();
            int maxY = level.m_151558_();
            build.stages.add(new BarrierBoxTask(level, floor, origin, cfg.clampedSize(), minY, maxY,
                Config.dungeonRoomBlocksPerTick, () -> f.markGenerated(floor)));
        }
        DungeonPalette palette = DungeonPalettes.get(server, cfg.theme);
        // Without a palette file the rooms place with no swap: an empty palette keeps every block.
        if (palette == null) palette = new DungeonPalette(cfg.theme == null ? "OVERWORLD" : cfg.theme.toUpperCase(), Set.of(), Map.of());
        if (!layout.placed) {
            // Completing room placement records it and also tells the floor manager that the
            // floor's rooms are done.
            build.stages.add(new RoomPlacementTask(server, level, floor, origin, layout, palette,
                Config.dungeonRoomBlocksPerTick, () -> {
                    f.markLayoutPlaced(floor);
                    DungeonFloorManager.onFloorRoomsComplete(server, floor);
                }));
        }
        if (!layout.sealed) {
            build.stages.add(new EnclosurePass(server, level, floor, origin, layout, cfg.clampedSize(),
                Config.dungeonRoomBlocksPerTick, () -> f.markLayoutSealed(floor)));
        }
        if (!layout.grounded) {
            build.stages.add(new GroundPlaneTask(level, floor, origin, layout, cfg.clampedSize(),
                cfg.theme, Config.dungeonRoomBlocksPerTick, () -> f.markLayoutGrounded(floor)));
        }

        if (!layout.connected) {
            build.stages.add(new BlockConnectionPass(server, level, floor, origin, layout,
                cfg.clampedSize(), Config.dungeonRoomBlocksPerTick, () -> f.markLayoutConnected(floor)));
        }

        // A floor without its own crate loot uses the chances and weights of a fresh default loot
        // object.
        DungeonCrateLoot loot = cfg.crateLoot != null ? cfg.crateLoot : new DungeonCrateLoot();
        // When the key gate is locked or the crate module is off, this stage is not queued. The
        // crated flag then stays unset, so a later call can still add it.
        if (!layout.crated && KeyGate.unlocked() && SuiteModules.on("Dungeons.Crates")) {
            build.stages.add(new CrateConversionTask(server, level, floor, origin, layout,
                cfg.clampedSize(), loot.chestChancePercent, loot.barrelChancePercent, loot.weights(),
                Config.dungeonRoomBlocksPerTick, () -> f.markLayoutCrated(floor)));
        }
        // Spawners need enemies enabled and at least one preset. With an empty preset list, the
        // spawned flag stays unset.
        if (!layout.spawned && cfg.enemiesEnabled && !cfg.enemyPresets.isEmpty()) {
            build.stages.add(new SpawnerConversionTask(level, floor, origin, layout,
                cfg.clampedSize(), cfg.enemyPresets, Config.dungeonRoomBlocksPerTick,
                () -> f.markLayoutSpawned(floor)));
        }
        // Nothing is left to do, so no build is registered and no player is frozen for this floor.
        if (build.stages.isEmpty()) return origin;

        ACTIVE.put(floor, build);
        Shuruis_dmz_dungeons.LOGGER.info("[{}] Floor {} build queued ({} stage(s)) at {}.",
            "dmz_ragnarok", floor, build.stages.size(), origin);
        return origin;
    }

    private static BlockPos beginBossFloor(MinecraftServer server, ServerLevel level,
                                           DungeonFloors f, DungeonFloorConfig cfg, int floor) {
        BlockPos cell = DungeonFloorLayout.cellCentre(floor, f.relocationEpoch(floor));
        DungeonRoomLayout layout = f.getLayout(floor);
        int groundY = layout != null && layout.originY != Integer.MIN_VALUE
            ? layout.originY
            : resolveSurfaceY(level, cell.m_123341_(), cell.m_123343_());
        BlockPos origin = new BlockPos(cell.m_123341_(), groundY, cell.m_123343_());
        if (ACTIVE.containsKey(floor)) return origin;

        if (f.isGenerated(floor) && !terrainPresent(level, origin)) {
            Shuruis_dmz_dungeons.LOGGER.warn(
                "[{}] Boss floor {} is flagged built but its terrain is missing at {} on this server; rebuilding it locally.",
                "dmz_ragnarok", floor, origin);
            f.clearGenerated(floor);
            f.clearLayout(floor);
            layout = null;
        }
        if (layout == null) {
            // Boss arenas use their own seed mix and an empty placement list with the style name
            // ARENA. Only the barrier box and the arena build are queued.
            long seed = DungeonFloorLayout.floorSeed(floor) ^ 0x4152454EL;
            layout = new DungeonRoomLayout(seed, "ARENA", new ArrayList<>(), false, groundY);
            f.setLayout(floor, layout);
        } else if (layout.originY == Integer.MIN_VALUE) {
            layout.originY = groundY;
            f.setLayout(floor, layout);
        }

        FloorBuild build = new FloorBuild(level, origin, cfg.clampedSize());
        if (!f.isGenerated(floor)) {
            int minY = level.m_141937_();
            int maxY = level.m_151558_();
            build.stages.add(new BarrierBoxTask(level, floor, origin, cfg.clampedSize(), minY, maxY,
                Config.dungeonRoomBlocksPerTick, () -> f.markGenerated(floor)));
        }
        if (!layout.placed) {
            build.stages.add(new ArenaBuildTask(level, floor, origin, cfg.clampedSize(), cfg.theme,
                Config.dungeonRoomBlocksPerTick, () -> {
                    f.markLayoutPlaced(floor);
                    // Same completion notice as the generic room path.
                    DungeonFloorManager.onFloorRoomsComplete(server, floor);
                }));
        }
        if (build.stages.isEmpty()) return origin;

        ACTIVE.put(floor, build);
        Shuruis_dmz_dungeons.LOGGER.info("[{}] Boss floor {} arena build queued ({} stage(s)) at {}.",
            "dmz_ragnarok", floor, build.stages.size(), origin);
        return origin;
    }

    /**
     * Queues a single arena restore stage for an existing boss floor at its stored origin Y, with
     * no completion callback. Returns false without queuing when a build is already running, the
     * floor is not a boss floor, or the layout or its origin Y is missing.
     */
    public static boolean restoreArena(MinecraftServer server, ServerLevel level, int floor) {
        DungeonFloors f = DungeonFloors.get(server);
        if (f == null || ACTIVE.containsKey(floor)) return false;
        DungeonFloorConfig cfg = f.get(floor);
        DungeonRoomLayout layout = f.getLayout(floor);
        if (cfg == null || !cfg.isBoss() || layout == null || layout.originY == Integer.MIN_VALUE) return false;

        BlockPos cell = DungeonFloorLayout.cellCentre(floor, f.relocationEpoch(floor));
        BlockPos origin = new BlockPos(cell.m_123341_(), layout.originY, cell.m_123343_());
        FloorBuild build = new FloorBuild(level, origin, cfg.clampedSize());
        build.stages.add(new ArenaRestoreTask(level, floor, origin, cfg.clampedSize(),
            Config.dungeonRoomBlocksPerTick, null));
        ACTIVE.put(floor, build);
        Shuruis_dmz_dungeons.LOGGER.info("[{}] Floor {} arena restore queued at {}.",
            "dmz_ragnarok", floor, origin);
        return true;
    }

    /**
     * Lands the player on the arena's axis, offset along positive Z by about 60 percent of the
     * usable half-width. For size 200: half is 100, maxFrom is 94, and from is max(4, min(91, 56))
     * = 56. For size 20: maxFrom is 16 and from is 9.
     */
    public static BlockPos arenaLanding(ServerLevel level, BlockPos origin, int size) {
        int half = Math.max(1, size / 2);
        int maxFrom = Math.max(16, half - 6);
        int from = Math.max(4, Math.min(maxFrom - 3, (int) (maxFrom * 0.60D)));
        // The search starts near the top of the level, so the landing is the highest open footing
        // in that column.
        return standingAt(level, origin.m_123341_(), origin.m_123343_() + from);
    }

    /**
     * Returns where a player enters a room floor. With placements, it picks a spawn room and aims
     * at its first portal marker or footprint centre. With no placements, it searches near the
     * origin.
     */
    public static BlockPos entranceLanding(ServerLevel level, DungeonRoomLayout layout, BlockPos origin) {
        if (layout != null && layout.placements != null && !layout.placements.isEmpty()) {
            // Prefer a room carrying portal markers, then any spawn-type room, then the first
            // placement.
            GridPlacement spawn = null;
            for (GridPlacement p : layout.placements) {
                if (!p.portalMarkers.isEmpty()) { spawn = p; break; }
            }
            if (spawn == null) {
                for (GridPlacement p : layout.placements) {
                    if (p.roomType != null && p.roomType.endsWith("spawn")) { spawn = p; break; }
                }
            }
            if (spawn == null) spawn = layout.placements.get(0);

            RoomTemplates.ParsedTemplate parsed = RoomTemplates.loadTemplate(level.m_7654_(), spawn.templatePath);
            BlockPos cell = GridModel.cellMinCorner(origin, spawn.gx, spawn.gy, spawn.gz);
            // Footprint in 16-block cells after rotation, where a missing template counts as one
            // cell. A 2-by-1 footprint puts the centre 16 blocks in on x and 8 blocks in on z.
            int rotX = parsed == null ? 1 : GridModel.footprintCellsX(spawn.rotation, parsed.sizeX, parsed.sizeZ);
            int rotZ = parsed == null ? 1 : GridModel.footprintCellsZ(spawn.rotation, parsed.sizeX, parsed.sizeZ);
            // The first portal marker's own coordinates override the footprint centre.
            int centreX = spawn.portalMarkers.isEmpty()
                    ? cell.m_123341_() + (rotX * 16) / 2
                    : spawn.portalMarkers.get(0).m_123341_();
            int centreZ = spawn.portalMarkers.isEmpty()
                    ? cell.m_123343_() + (rotZ * 16) / 2
                    : spawn.portalMarkers.get(0).m_123343_();

            // Standing Y comes from the template's own block geometry rather than from the cell's
            // origin Y.
            int cellMinY = cell.m_123342_();
            int standLocalY = interiorStandLocalY(parsed);
            if (standLocalY != Integer.MIN_VALUE) {
                // The template-local standing Y is added to the cell's minimum Y. The result is
                // clamped between one above the level minimum and two below its top, the same
                // range safeStanding uses.
                int py = cellMinY + standLocalY;
                int minY = level.m_141937_() + 1;
                int maxY = level.m_151558_() - 2;
                return new BlockPos(centreX, Math.max(minY, Math.min(maxY, py)), centreZ);
            }
            Shuruis_dmz_dungeons.LOGGER.warn(
                "[{}] Spawn room '{}' (template '{}') at grid ({},{},{}) has no open interior floor in its geometry; the player would have no safe footing inside it. Falling back to the grid-centre snap.",
                "dmz_ragnarok", spawn.roomType, spawn.templatePath,
                spawn.gx, spawn.gy, spawn.gz);
            // No usable geometry: scan the world downward from just above the cell for a
            // 2-high open pocket over a solid floor.
            return safeStanding(level, new BlockPos(centreX, cellMinY + 1, centreZ));
        }
        // With no placements, the search starts 8 blocks in on x and z and one block above the
        // origin.
        return safeStanding(level, origin.m_7918_(8, 1, 8));
    }

    // Returns the template-local standing Y (the caller adds the piece's min Y) of the lowest
    // solid block with two open blocks above it, searched in the columns around the template's
    // horizontal centre. Returns 1 for a missing template and MIN_VALUE when nothing fits.
    private static int interiorStandLocalY(RoomTemplates.ParsedTemplate parsed) {
        if (parsed == null) return 1;
        Set<Long> solid = new HashSet<>();
        for (RoomTemplates.RawBlock rb : parsed.blocks) {
            // Block entries whose palette index is out of range are ignored rather than causing a
            // failure.
            if (rb.state() < 0 || rb.state() >= parsed.palette.size()) continue;
            RoomTemplates.SourceBlock sb = RoomTemplates.sourceBlock(parsed.palette.get(rb.state()), rb.nbt());
            // Skipped entries and forced-air entries count as open space, just like plain air.
            if (sb.skip() || sb.forceAir()) continue;
            if ("minecraft:air".equals(sb.name())) continue;
            solid.add(packLocal(rb.x(), rb.y(), rb.z()));
        }
        if (solid.isEmpty()) return Integer.MIN_VALUE;

        int sx = parsed.sizeX;
        int sy = parsed.sizeY;
        int sz = parsed.sizeZ;
        // Up to a 3x3 block of columns around the centre; the lowest standing spot wins.
        int sx0 = Math.max(0, sx / 2 - 1);
        int sx1 = Math.min(sx - 1, sx / 2 + 1);
        int sz0 = Math.max(0, sz / 2 - 1);
        int sz1 = Math.min(sz - 1, sz / 2 + 1);
        int best = Integer.MIN_VALUE;
        for (int cx = sx0; cx <= sx1; cx++) {
            for (int cz = sz0; cz <= sz1; cz++) {
                // y stops at sizeY-3, so both headroom cells stay inside the template. In each
                // column the first match is that column's lowest spot, hence the break.
                for (int y = 0; y < sy - 2; y++) {
                    boolean floor = solid.contains(packLocal(cx, y, cz));
                    boolean headroom = !solid.contains(packLocal(cx, y + 1, cz))
                            && !solid.contains(packLocal(cx, y + 2, cz));
                    if (floor && headroom) {
                        int stand = y + 1;
                        // Across columns the minimum is kept: columns standing at 1 and at 5 yield
                        // 1.
                        if (best == Integer.MIN_VALUE || stand < best) best = stand;
                        break;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Each coordinate keeps its low 10 bits, so values from 0 to 1023 on every axis map to
     * distinct keys.
     */
    private static long packLocal(int x, int y, int z) {
        return (((long) (x & 0x3FF)) << 20) | (((long) (y & 0x3FF)) << 10) | (z & 0x3FF);
    }

    /**
     * The start is 6 below the level top. safeStanding adds 4 and clamps, so the scan begins 2
     * below the top.
     */
    public static BlockPos standingAt(ServerLevel level, int wx, int wz) {
        return safeStanding(level, new BlockPos(wx, level.m_151558_() - 6, wz));
    }

    /**
     * Scans downward from four above the base, clamped to the level range, for passable feet and
     * head blocks above a block with collision. If none is found, it returns the base Y clamped to
     * the range, with no footing check.
     */
    private static BlockPos safeStanding(ServerLevel level, BlockPos base) {
        int x = base.m_123341_();
        int z = base.m_123343_();
        int minY = level.m_141937_() + 1;
        int maxY = level.m_151558_() - 2;
        int hint = Math.max(minY, Math.min(maxY, base.m_123342_() + 4));
        for (int y = hint; y >= minY; y--) {
            BlockPos feet = new BlockPos(x, y, z);
            if (passable(level, feet) && passable(level, feet.m_7494_()) && solidFloor(level, feet.m_7495_())) {
                return feet;
            }
        }
        return new BlockPos(x, Math.max(minY, Math.min(maxY, base.m_123342_())), z);
    }

    private static boolean passable(ServerLevel level, BlockPos pos) {
        BlockState s = level.m_8055_(pos);
        // Passable means both an empty collision shape and no fluid, so water and lava count as
        // blocked.
        return s.m_60812_(level, pos).m_83281_() && s.m_60819_().m_76178_();
    }

    private static boolean solidFloor(ServerLevel level, BlockPos pos) {
        // Any non-empty collision shape counts as a floor, including partial blocks.
        return !level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }

    // A stored floor that claims to be built only counts as present on this server if the
    // barrier cap sits at the build ceiling above its origin; a failed lookup counts as present.
    private static boolean terrainPresent(ServerLevel level, BlockPos anchor) {
        try {
            // The cap is looked up one block below the height the level reports as its top.
            BlockPos cap = new BlockPos(anchor.m_123341_(), level.m_151558_() - 1, anchor.m_123343_());
            return level.m_8055_(cap).m_60713_(Blocks.f_50375_);
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Clamps the surface between a preferred minimum and 16 below the cap. For a level from -64 up
     * to 320: preferred is 16 and preferredCap is 303. A surface of 70 stays 70, 0 becomes 16, and
     * 310 becomes 303.
     */
    private static int resolveFloorGroundY(ServerLevel level, int x, int z) {
        int surface = resolveSurfaceY(level, x, z);
        int preferred = level.m_141937_() + REQUIRED_HEADROOM_BELOW;
        int capMax = level.m_151558_() - 1;
        int preferredCap = capMax - 16;
        int floor = Math.min(preferred, preferredCap);
        return Math.min(Math.max(surface, floor), preferredCap);
    }

    private static int resolveSurfaceY(ServerLevel level, int x, int z) {
        try {
            // Loads the chunk holding the column first, so the heightmap reads real terrain. x>>4
            // and z>>4 are its chunk coordinates.
            level.m_6325_(x >> 4, z >> 4);
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            int minY = level.m_141937_(), maxY = level.m_151558_() - 1;
            return Math.max(minY, Math.min(maxY, y));
        } catch (Throwable t) {
            Shuruis_dmz_dungeons.LOGGER.warn(
                "[{}] Could not resolve surface Y at {},{} ({}); using fallback {}.",
                "dmz_ragnarok", x, z, t.toString(), 128);
            return 128;
        }
    }

    /**
     * With no builds active, any leftover freeze state is dropped, so no player stays held.
     */
    public static void tick(MinecraftServer server) {
        if (ACTIVE.isEmpty()) {
            if (!FROZEN.isEmpty()) { FROZEN.clear(); LAST_PCT.clear(); }
            return;
        }
        Iterator<Map.Entry<Integer, FloorBuild>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            FloorBuild build = it.next().getValue();
            // A new build has no current stage yet. Its first stage is polled here and ticked in
            // this same pass.
            if (build.current == null) {
                build.current = build.stages.poll();
                if (build.current == null) { it.remove(); continue; }
            }
            // A stage's tick returns true when it has finished. The next stage is polled at once
            // but only starts ticking on the next call.
            if (build.current.tick()) {
                build.current = build.stages.poll();
                if (build.current == null) it.remove();
            }
        }
        // Freezing runs after the stage ticks, so a build that finished this tick no longer holds
        // anyone.
        freezePlayers();
    }

    private static void freezePlayers() {
        // A player is released only when no running build holds him, so two floors building at
        // once never release each other's players.
        Set<UUID> held = new HashSet<>();
        for (FloorBuild build : ACTIVE.values()) {
            // Only players in the build's own level are considered, and spectators are never held.
            for (ServerPlayer p : build.level.m_6907_()) {
                if (p.m_5833_() || !build.holds(p.m_20185_(), p.m_20189_())) continue;
                held.add(p.m_20148_());
                // The anchor is captured once, when this build takes the player; one left by a
                // build elsewhere (the player was moved here) is replaced. Afterwards each tick
                // teleports the player back to it and zeroes velocity and fall distance, so no
                // fall damage builds up while held.
                Vec3 anchor = FROZEN.get(p.m_20148_());
                if (anchor == null || !build.holds(anchor.f_82479_, anchor.f_82481_)) FROZEN.put(p.m_20148_(), anchor = p.m_20182_());
                p.m_20256_(Vec3.f_82478_);
                p.f_19789_ = 0.0F;
                p.f_8906_.m_9774_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, p.m_146908_(), p.m_146909_());
                // Progress reflects the current stage only, not the whole build. With no current
                // stage it shows 100.
                float frac = build.current != null ? build.current.progress() : 1.0F;
                int pct = Math.round(frac * 100.0F);
                Integer last = LAST_PCT.get(p.m_20148_());
                // An unchanged percentage is resent only on game ticks divisible by 10, so the
                // message refreshes every tenth tick instead of every tick.
                if (last != null && last == pct && (build.level.m_46467_() % 10L) != 0L) continue;
                p.m_5661_(Component.m_237113_("Building dungeon floor... " + pct + "%"), true);
                LAST_PCT.put(p.m_20148_(), pct);
            }
        }
        // Players not held in this pass lose their anchor and last percentage, which releases
        // them.
        FROZEN.keySet().retainAll(held);
        LAST_PCT.keySet().retainAll(held);
    }

    /**
     * Aborts the running and queued stages of every build. It then clears all builds, the freeze
     * state, and the palette and template caches.
     */
    public static void onServerStopping() {
        for (FloorBuild build : ACTIVE.values()) {
            if (build.current != null) build.current.abort();
            for (BudgetedBuildTask task : build.stages) task.abort();
        }
        ACTIVE.clear();
        FROZEN.clear();
        LAST_PCT.clear();
        DungeonPalettes.clearCache();
        ThemeTemplateCache.clearCache();
    }
}
