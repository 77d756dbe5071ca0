package net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen.pipeline;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.bravotec.dev.shuruis_dmz_dungeons.Shuruis_dmz_dungeons;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen.DungeonPalette;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen.RoomTemplates;

/**
 * Per-theme cache of palette-remapped {@link StructureTemplate}s and the connector pools built
 * from {@link RoomTemplates} pools. Everything is loaded lazily on first request.
 */
public final class ThemeTemplateCache {

    /** Holder of an empty processor list, shared by all runtime pool elements. */
    static final Holder<StructureProcessorList> NO_PROCESSORS =
            Holder.m_205709_(new StructureProcessorList(List.of()));

    /** Fallback pool holder for runtime pools; bound to nothing. */
    private static final Holder<StructureTemplatePool> INERT_FALLBACK =
            Holder.m_205709_((StructureTemplatePool) null);

    /** Per-theme caches. Each theme gets its own template + pool maps so one palette never
     *  reuses another palette's remapped templates or resolved pools. */
    private static final Map<String, ThemeSet> THEMES = new ConcurrentHashMap<>();

    private static final class ThemeSet {
        /** element path -> remapped + loaded template (empty Optional = load failed / unresolvable) */
        final Map<String, Optional<StructureTemplate>> templates = new ConcurrentHashMap<>();
        /** pool path -> runtime pool (only successful builds are cached) */
        final Map<String, StructureTemplatePool> pools = new ConcurrentHashMap<>();
        /** pool paths that failed to resolve / came out empty; logged once per theme. */
        final Set<String> loggedMissingPools = ConcurrentHashMap.newKeySet();
        /** total palette entries (across all element loads for this theme) that resolved to a fallback. */
        volatile int fallbackPaletteEntries = 0;
    }

    private ThemeTemplateCache() {}

    private static ThemeSet themeSet(String theme) {
        // A null theme shares its cache with an explicit "OVERWORLD" theme.
        return THEMES.computeIfAbsent(theme == null ? "OVERWORLD" : theme, t -> new ThemeSet());
    }

    /** Number of palette entries that resolved to a fallback for {@code palette}'s theme. */
    public static int fallbackPaletteEntries(DungeonPalette palette) {
        // The count only grows as templates load for the theme, and clearCache resets it to zero.
        return themeSet(palette.theme).fallbackPaletteEntries;
    }

    /**
     * The runtime pool at {@code poolPath}, built from the {@link RoomTemplates} pool, or
     * {@code null} when it can't be resolved / is empty.
     */
    public static StructureTemplatePool pool(MinecraftServer server, ServerLevel level,
                                             DungeonPalette palette, String poolPath) {
        ThemeSet set = themeSet(palette.theme);
        StructureTemplatePool cached = set.pools.get(poolPath);
        if (cached != null) return cached;
        // A pool that failed once stays failed for this theme until clearCache; the logged set
        // doubles as the negative cache, so a missing pool is neither reloaded nor logged again.
        if (set.loggedMissingPools.contains(poolPath)) return null;
        StructureTemplatePool built = buildPool(server, level, palette, set, poolPath);
        if (built != null) set.pools.put(poolPath, built);
        return built;
    }

    /**
     * Resolve a child pool by id (the namespace is stripped to get the pool path), or {@code null}
     * when it can't be resolved.
     */
    public static StructureTemplatePool childPool(MinecraftServer server, ServerLevel level,
                                                 DungeonPalette palette, ResourceLocation id) {
        // Ids that differ only by namespace map to the same pool path and cache entry.
        return pool(server, level, palette, stripNamespace(id.toString()));
    }

    private static StructureTemplatePool buildPool(MinecraftServer server, ServerLevel level,
                                                   DungeonPalette palette, ThemeSet set, String poolPath) {
        RoomTemplates.Pool raw = RoomTemplates.loadPool(server, poolPath);
        List<RoomTemplates.PoolEntry> entries = raw.entries();
        if (entries.isEmpty()) {
            // add() returns true only the first time, so each missing pool is warned about once
            // per theme.
            if (set.loggedMissingPools.add(poolPath))
                Shuruis_dmz_dungeons.LOGGER.warn("[{}] Pool '{}' has no elements (theme {}); connectors from it are skipped.",
                        "dmz_ragnarok", poolPath, palette.theme);
            return null;
        }
        List<Pair<StructurePoolElement, Integer>> built = new ArrayList<>();
        for (RoomTemplates.PoolEntry e : entries) {
            StructureTemplate t = template(server, level, palette, e.path());
            // Elements whose template can't be loaded are dropped; the pool keeps whatever
            // variants remain.
            if (t == null) continue;
            built.add(Pair.of(new RuntimeSinglePoolElement(t, NO_PROCESSORS,
                    StructureTemplatePool.Projection.RIGID), Math.max(1, e.weight())));
        }
        if (built.isEmpty()) {
            if (set.loggedMissingPools.add(poolPath))
                Shuruis_dmz_dungeons.LOGGER.error("[{}] Pool '{}' resolved to zero usable variants (theme {}).",
                        "dmz_ragnarok", poolPath, palette.theme);
            return null;
        }
        return new StructureTemplatePool(INERT_FALLBACK, built);
    }

    /** The remapped + loaded template for an element path, or {@code null}. */
    public static StructureTemplate template(MinecraftServer server, ServerLevel level,
                                             DungeonPalette palette, String elementPath) {
        ThemeSet set = themeSet(palette.theme);
        Optional<StructureTemplate> cached = set.templates.get(elementPath);
        // A null lookup means the path was never tried; an empty Optional means it was tried and
        // failed.
        if (cached != null) return cached.orElse(null);
        StructureTemplate built = loadRemapped(server, level, palette, set, elementPath);
        // The Optional stands in for null because ConcurrentHashMap cannot hold null values; an
        // empty Optional records a failed load so it is not retried.
        set.templates.put(elementPath, Optional.ofNullable(built));
        return built;
    }

    private static StructureTemplate loadRemapped(MinecraftServer server, ServerLevel level,
                                                  DungeonPalette palette, ThemeSet set, String elementPath) {
        CompoundTag raw = RoomTemplates.loadRawNbt(server, elementPath);
        if (raw == null) {
            return null;
        }
        try {
            // Remapping runs before widening so wall detection sees the themed block ids, and a
            // final_state that the palette turns into air already counts as an open doorway.
            remap(raw, palette, set);
            // Widen the doorways at the jigsaw exits before the template is loaded.
            enlargeDoorways(raw, palette, elementPath);
            return level.m_215082_().m_230404_(raw);
        } catch (Throwable t) {
            Shuruis_dmz_dungeons.LOGGER.error("[{}] Failed to remap/load template '{}' (theme {}): {}.",
                    "dmz_ragnarok", elementPath, palette.theme, t.toString());
            return null;
        }
    }

    /** Loot table namespaces that are kept; a {@code LootTable} from any other namespace is removed. */
    private static final Set<String> RESOLVABLE_LOOT_NAMESPACES = Set.of("minecraft", "dmz_ragnarok", "shuruis_dmz_dungeons", "dragonminez");

    /**
     * Remove a {@code LootTable} reference (and the matching {@code LootTableSeed}) whose namespace
     * is not in {@link #RESOLVABLE_LOOT_NAMESPACES}. An id without a namespace counts as minecraft.
     */
    private static void stripForeignLootTable(CompoundTag nbt) {
        // Tag type 8 is an NBT string; a LootTable of any other type is left alone.
        if (!nbt.m_128425_("LootTable", 8)) return;
        String id = nbt.m_128461_("LootTable");
        int colon = id.indexOf(':');
        // "chest" has no colon and so counts as minecraft.
        String namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        if (RESOLVABLE_LOOT_NAMESPACES.contains(namespace)) return;
        nbt.m_128473_("LootTable");
        // The seed has no use without its table, so both are removed together.
        nbt.m_128473_("LootTableSeed");
    }

    /** Rewrite every palette entry and block {@code final_state} through the theme's palette (in place). */
    private static void remap(CompoundTag root, DungeonPalette palette, ThemeSet set) {
        if (root.m_128425_("palette", 9)) {
            remapPaletteList(root.m_128437_("palette", 10), palette, set);
        }
        if (root.m_128425_("palettes", 9)) {
            ListTag palettes = root.m_128437_("palettes", 9);
            for (int i = 0; i < palettes.size(); i++) {
                Tag sub = palettes.get(i);
                // Entries that are not lists are skipped.
                if (sub instanceof ListTag) remapPaletteList((ListTag) sub, palette, set);
            }
        }
        // Block entity data: remap final_state strings and strip foreign loot tables.
        ListTag blocks = root.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.m_128728_(i);
            if (block.m_128425_("nbt", 10)) {
                CompoundTag nbt = block.m_128469_("nbt");
                if (nbt.m_128425_("final_state", 8)) {
                    nbt.m_128359_("final_state", remapStateString(nbt.m_128461_("final_state"), palette, set));
                }
                stripForeignLootTable(nbt);
            }
        }
    }

    private static void remapPaletteList(ListTag palette, DungeonPalette theme, ThemeSet set) {
        for (int i = 0; i < palette.size(); i++) {
            CompoundTag entry = palette.m_128728_(i);
            String name = entry.m_128461_("Name");
            DungeonPalette.Resolved r = theme.resolveId(name);
            entry.m_128359_("Name", r.id());
            // Properties survive only on MAPPED results; other kinds reset to the new block's
            // defaults.
            if (r.kind() != DungeonPalette.Kind.MAPPED) {
                // The original block's properties may not be valid on the replacement block.
                entry.m_128473_("Properties");
            }
            if (r.kind() == DungeonPalette.Kind.FALLBACK) synchronized (set) { set.fallbackPaletteEntries++; }
        }
    }

    /**
     * Remap a block state string ({@code "namespace:block"} or {@code "namespace:block[k=v,..]"})
     * through {@link DungeonPalette#resolveId}. Mapped ids keep their properties; other results
     * drop them. Null, blank or nameless input becomes {@code minecraft:air}.
     */
    private static String remapStateString(String raw, DungeonPalette palette, ThemeSet set) {
        if (raw == null) return "minecraft:air";
        String s = raw.trim();
        if (s.isEmpty()) return "minecraft:air";
        int br = s.indexOf('[');
        String name = (br < 0 ? s : s.substring(0, br)).trim();
        String props = br < 0 ? "" : s.substring(br);
        if (name.isEmpty()) return "minecraft:air";
        DungeonPalette.Resolved r = palette.resolveId(name);
        if (r.kind() == DungeonPalette.Kind.FALLBACK) synchronized (set) { set.fallbackPaletteEntries++; }
        // " minecraft:oak_stairs[facing=east] " splits into the name "minecraft:oak_stairs" and
        // the suffix "[facing=east]". The suffix is re-attached only when the result is MAPPED.
        return r.kind() == DungeonPalette.Kind.MAPPED ? r.id() + props : r.id();
    }

    // ---- connector doorway enlargement ---------------------------------------------------------

    /** Target width and height of a widened doorway, in blocks. */
    private static final int DOOR_MIN = 3;

    /**
     * Post-process one template in place: for every horizontally facing jigsaw block whose final
     * state is air / structure void, open a doorway of up to {@code DOOR_MIN} x {@code DOOR_MIN}
     * on the jigsaw's layer and the layer behind it, by switching wall blocks to plain air.
     * Templates with multiple rotated palettes are skipped. Best-effort: any failure logs at debug.
     */
    private static void enlargeDoorways(CompoundTag root, DungeonPalette palette, String elementPath) {
        try {
            // With several palettes the jigsaw orientation no longer maps to a single facing.
            if (root.m_128425_("palettes", 9)) {
                Shuruis_dmz_dungeons.LOGGER.debug("[{}] Template '{}' (theme {}) stores multiple rotated palettes; skipping doorway widening for it (carve direction would be ambiguous).",
                        "dmz_ragnarok", elementPath, palette.theme);
                return;
            }
            if (!root.m_128425_("palette", 9)) return;
            ListTag paletteList = root.m_128437_("palette", 10);

            ListTag sizeList = root.m_128437_("size", 3);
            // Missing size components default to 1, so addCarve rejects any position outside that
            // span.
            int sx = sizeList.size() > 0 ? sizeList.m_128763_(0) : 1;
            int sy = sizeList.size() > 1 ? sizeList.m_128763_(1) : 1;
            int sz = sizeList.size() > 2 ? sizeList.m_128763_(2) : 1;

            ListTag blocks = root.m_128437_("blocks", 10);
            int paletteSize = paletteList.size();
            int[] jigsawFront = new int[paletteSize];
            boolean[] wallIndex = new boolean[paletteSize];
            for (int i = 0; i < paletteSize; i++) {
                CompoundTag entry = paletteList.m_128728_(i);
                String name = entry.m_128461_("Name");
                // -1 marks non-jigsaw entries, and also jigsaws with no Properties or with an
                // up/down front; neither opens a doorway.
                jigsawFront[i] = -1;
                if ("minecraft:jigsaw".equals(name)) {
                    if (entry.m_128425_("Properties", 10)) {
                        CompoundTag props = entry.m_128469_("Properties");
                        jigsawFront[i] = horizontalFront(props.m_128461_("orientation"));
                    }
                } else if (!("minecraft:air".equals(name) || "minecraft:structure_void".equals(name)) && !name.isEmpty()) {
                    wallIndex[i] = true;
                }
            }

            // Plan first (no writes): collect every cell to open for each qualifying jigsaw,
            // clamped to the template bounds; shortfalls count doorways that couldn't reach full size.
            Set<Long> carve = new HashSet<>();
            // Single-element array used as a counter that planDoorway can update.
            int[] shortfalls = new int[1];
            for (int b = 0; b < blocks.size(); b++) {
                CompoundTag block = blocks.m_128728_(b);
                int state = block.m_128451_("state");
                // Out-of-range state indices are skipped instead of throwing.
                if (state < 0 || state >= paletteSize || jigsawFront[state] < 0) continue;
                if (!doorwayFinalState(block)) continue;
                ListTag pos = block.m_128437_("pos", 3);
                if (pos.size() < 3) continue;
                planDoorway(carve, jigsawFront[state], pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2),
                        sx, sy, sz, shortfalls);
            }
            // Nothing qualified, so the palette and blocks stay untouched.
            if (carve.isEmpty()) return;

            // Apply: switch every planned cell that holds a wall block to plain air.
            int airIndex = ensureAirIndex(paletteList);
            int opened = 0;
            for (int b = 0; b < blocks.size(); b++) {
                CompoundTag block = blocks.m_128728_(b);
                int state = block.m_128451_("state");
                // Only wall entries are rewritten. Jigsaws, air and structure void stay as they
                // are, and planned cells with no entry in the blocks list stay empty.
                if (state < 0 || state >= paletteSize || !wallIndex[state]) continue;
                ListTag pos = block.m_128437_("pos", 3);
                if (pos.size() < 3) continue;
                if (!carve.contains(packLocal(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2)))) continue;
                block.m_128405_("state", airIndex);
                opened++;
            }
            if (shortfalls[0] > 0) {
                Shuruis_dmz_dungeons.LOGGER.debug("[{}] Template '{}' (theme {}): {} doorway(s) could not be widened to a full {}x{} because the wall was too thin/short at that edge; widened as far as the wall allowed.",
                        "dmz_ragnarok", elementPath, palette.theme, shortfalls[0], DOOR_MIN, DOOR_MIN);
            }
            Shuruis_dmz_dungeons.LOGGER.debug("[{}] Template '{}' (theme {}): widened doorways, opened {} wall block(s).",
                    "dmz_ragnarok", elementPath, palette.theme, opened);
        } catch (Throwable t) {
            Shuruis_dmz_dungeons.LOGGER.debug("[{}] Doorway widening skipped for '{}' ({}).",
                    "dmz_ragnarok", elementPath, t.toString());
        }
    }

    /**
     * Collect the cells of one doorway: from the jigsaw's row up to {@code DOOR_MIN} rows (never the
     * template's top row), {@code DOOR_MIN} cells wide centered on the jigsaw (clamped to the
     * interior), on the jigsaw's layer and the layer one step inside. Only {@code carve} is filled;
     * {@code shortfalls[0]} counts each dimension that came out smaller than {@code DOOR_MIN}.
     */
    private static void planDoorway(Set<Long> carve, int front, int jx, int jy, int jz,
                                    int sx, int sy, int sz, int[] shortfalls) {
        // yLo equals jy except for negative positions, which clamp to 0.
        int yLo = Math.max(0, jy);
        // Never reaches the top row (sy - 1). For example sy = 5 and jy = 2 give yHi = min(3, 4) =
        // 3, so only rows 2..3 open and a shortfall is counted.
        int yHi = Math.min(sy - 2, jy + DOOR_MIN - 1);
        if (yHi - yLo + 1 < DOOR_MIN) shortfalls[0]++; // too close to the top of the template
        // Facing the Z axis (N/S): width runs along X at this row, interior cells step in Z.
        // Facing the X axis (E/W): width runs along Z, interior cells step in X.
        if (front == 2 || front == 3) {
            // With jx = 0 in a span of 9, both ends clamp to 1, so the doorway is one cell wide
            // and counts as a shortfall. With jx = 4 it spans 3..5.
            int tLo = clampTangent(jx - 1, sx);
            int tHi = clampTangent(jx + 1, sx);
            if (tHi - tLo + 1 < DOOR_MIN) shortfalls[0]++;
            int interiorZ = jz + (front == 2 ? -1 : 1);
            for (int x = tLo; x <= tHi; x++) {
                for (int y = yLo; y <= yHi; y++) {
                    addCarve(carve, x, y, jz, sx, sy, sz);
                    addCarve(carve, x, y, interiorZ, sx, sy, sz);
                }
            }
        } else {
            int tLo = clampTangent(jz - 1, sz);
            int tHi = clampTangent(jz + 1, sz);
            if (tHi - tLo + 1 < DOOR_MIN) shortfalls[0]++;
            int interiorX = jx + (front == 0 ? -1 : 1);
            for (int z = tLo; z <= tHi; z++) {
                for (int y = yLo; y <= yHi; y++) {
                    addCarve(carve, jx, y, z, sx, sy, sz);
                    addCarve(carve, interiorX, y, z, sx, sy, sz);
                }
            }
        }
    }

    /** Queue one doorway cell if it lies inside the template bounds. */
    private static void addCarve(Set<Long> carve, int x, int y, int z, int sx, int sy, int sz) {
        // Interior cells that fall past the template edge are dropped here.
        if (x < 0 || x >= sx || y < 0 || y >= sy || z < 0 || z >= sz) return;
        carve.add(packLocal(x, y, z));
    }

    /** Tangent coordinate clamped to the room's interior ring (cells 1..span-2), so a doorway offset
     *  hugging a wall end is clipped toward the interior instead of eating the room's frame. */
    private static int clampTangent(int v, int span) {
        int lo = 1;
        // Spans of 3 or less give hi = 1, so every tangent value collapses onto cell 1.
        int hi = Math.max(1, span - 2);
        return Math.max(lo, Math.min(hi, v));
    }

    /** Horizontal front of a jigsaw orientation string ("north_up"); -1 for up/down or unknown. */
    private static int horizontalFront(String orientation) {
        if (orientation == null) return -1;
        int us = orientation.indexOf('_');
        // "north_up" gives "north". "up_north" gives "up", which maps to -1, and a leading
        // underscore leaves the whole string.
        String front = us > 0 ? orientation.substring(0, us) : orientation;
        return switch (front) {
            case "east" -> 0;
            case "west" -> 1;
            case "south" -> 2;
            case "north" -> 3;
            default -> -1;
        };
    }

    /** True when the jigsaw block's final state is missing, blank, air or structure void. */
    private static boolean doorwayFinalState(CompoundTag block) {
        // A jigsaw without block-entity data counts as an open doorway.
        if (!block.m_128425_("nbt", 10)) return true;
        String raw = block.m_128469_("nbt").m_128461_("final_state");
        if (raw == null) return true;
        String s = raw.trim();
        if (s.isEmpty()) return true;
        int br = s.indexOf('[');
        String id = (br < 0 ? s : s.substring(0, br)).trim();
        return id.isEmpty() || "minecraft:air".equals(id) || "minecraft:structure_void".equals(id);
    }

    /** Index of plain {@code minecraft:air} in the palette, appending one if absent. */
    private static int ensureAirIndex(ListTag paletteList) {
        for (int i = 0; i < paletteList.size(); i++) {
            CompoundTag entry = paletteList.m_128728_(i);
            // An air entry that carries Properties is not reused; a plain one is appended instead.
            if ("minecraft:air".equals(entry.m_128461_("Name")) && !entry.m_128425_("Properties", 10)) {
                return i;
            }
        }
        CompoundTag air = new CompoundTag();
        air.m_128359_("Name", "minecraft:air");
        paletteList.add(air);
        return paletteList.size() - 1;
    }

    /**
     * Packs three local coordinates into 12 bits each, e.g. (1, 2, 3) gives (1 << 24) | (2 << 12)
     * | 3 = 16785411. Keys stay distinct only while every coordinate lies in 0..4095.
     */
    private static long packLocal(int x, int y, int z) {
        return ((long) (x & 0xFFF) << 24) | ((long) (y & 0xFFF) << 12) | (z & 0xFFF);
    }

    private static String stripNamespace(String location) {
        int colon = location.indexOf(':');
        return colon >= 0 ? location.substring(colon + 1) : location;
    }

    /** Drop every theme cache so templates and pools are loaded and remapped again on next use. */
    public static void clearCache() {
        // This also clears the missing-pool records and fallback counters, so failed pools and
        // templates are retried.
        THEMES.clear();
    }
}
