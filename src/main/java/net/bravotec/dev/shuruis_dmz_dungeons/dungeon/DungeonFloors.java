/*
 * Holds the state of floors 1..count in one saved-data object: settings built from Config in the
 * constructor, plus layouts, generated floors, defeated guardians and relocation epochs, each
 * keyed by the 1-based floor number. The settings list is indexed at floor - 1. Each mutator calls
 * m_77762_ only when something actually changed. Saving writes one compound per floor, keyed by
 * its number as a string. Loading first builds the defaults from the current Config and then
 * overlays saved values only for floors that still exist. Saved floors beyond today's count are
 * therefore dropped, and newly added floors keep their defaults.
 */
package net.bravotec.dev.shuruis_dmz_dungeons.dungeon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.saveddata.SavedData;
import net.bravotec.dev.shuruis_dmz_dungeons.Config;
import net.bravotec.dev.shuruis_dmz_dungeons.block.SpawnerConfig;
import net.bravotec.dev.shuruis_dmz_dungeons.block.SpawnerPreset;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen.DungeonRoomLayout;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen.GridPlacement;

/**
 * The dungeon's floors 1..count, kept with the overworld's saved data: each floor's settings, its
 * rolled layout with the build stages done, whether it was generated, whether its guardian fell,
 * and its relocation epoch.
 */
public final class DungeonFloors extends SavedData {

    /**
     * Storage key shared by get, so every caller reaches the same instance.
     */
    private static final String NAME = "dmz_ragnarok_dungeon_floors";

    /**
     * One entry per floor, at index floor - 1. The size is fixed once the constructor has run.
     */
    private final List<DungeonFloorConfig> floors = new ArrayList<>();
    /**
     * Keyed by floor number; a floor with no entry has not been rolled yet.
     */
    private final Map<Integer, DungeonRoomLayout> layouts = new HashMap<>();
    private final Set<Integer> generated = new HashSet<>();
    private final Set<Integer> bossDefeated = new HashSet<>();
    /**
     * Only floors that were loaded or relocated have an entry; relocationEpoch reads a missing one
     * as 0.
     */
    private final Map<Integer, Integer> epochs = new HashMap<>();

    /** A new world's floors: {@link Config#dungeonFloorCount} of them, every n-th a boss floor. */
    private DungeonFloors() {
        // The count is read from Config whenever an instance is built, including inside load, so a
        // changed count takes effect on the next load.
        for (int n = 1; n <= Config.dungeonFloorCount; n++) {
            DungeonFloorConfig cfg = new DungeonFloorConfig();
            // Every floor gets this preset. Its config is left at defaults apart from the entity
            // type, whereas the boss config below is enabled explicitly.
            SpawnerPreset fighters = new SpawnerPreset();
            fighters.name = "fighter";
            fighters.config = new SpawnerConfig();
            fighters.config.entityTypeId = "dmz_ragnarok:dmz_fighter";
            cfg.enemyPresets.add(fighters);
            // With every = 5, floors 5 and 10 are boss floors; a value of 0 or less makes no boss
            // floors. Stats grow linearly with the floor: on floor 10, tp is 500..1000 and bal is
            // 2000..4000.
            if (Config.dungeonBossFloorEvery > 0 && n % Config.dungeonBossFloorEvery == 0) {
                SpawnerConfig boss = new SpawnerConfig();
                boss.enabled = true;
                boss.entityTypeId = "dmz_ragnarok:dmz_fighter";
                boss.tpMin = 50 * n;
                boss.tpMax = 100 * n;
                boss.balMin = 200 * n;
                boss.balMax = 400 * n;
                cfg.boss = boss;
            }
            floors.add(cfg);
        }
    }

    /** The floors, or null while the dungeon dimension is not loaded. */
    public static DungeonFloors get(MinecraftServer server) {
        // Returns null until the OVERWORLD-themed dungeon level exists, even though the data
        // itself sits in the overworld's storage. Callers must create that level first or check
        // for null.
        if (server == null || server.m_129880_(DungeonDimensions.levelForTheme("OVERWORLD")) == null) return null;
        return server.m_129783_().m_8895_().m_164861_(DungeonFloors::load, DungeonFloors::new, NAME);
    }

    public int count() {
        return floors.size();
    }

    /**
     * Floors are 1-based; 0, negatives and anything above count are rejected.
     */
    public boolean isValidFloor(int floor) {
        return floor >= 1 && floor <= floors.size();
    }

    /** The floor's settings, null for a floor that does not exist. */
    public DungeonFloorConfig get(int floor) {
        // Maps the 1-based floor to its list index, so floor 1 reads element 0.
        return isValidFloor(floor) ? floors.get(floor - 1) : null;
    }

    public DungeonRoomLayout getLayout(int floor) {
        return layouts.get(floor);
    }

    /** Stores the layout; also called after a stage flag changed on it. */
    public void setLayout(int floor, DungeonRoomLayout layout) {
        layouts.put(floor, layout);
        m_77762_();
    }

    public void clearLayout(int floor) {
        // Marks a change only when a layout was actually removed.
        if (layouts.remove(floor) != null) m_77762_();
    }

    public int relocationEpoch(int floor) {
        return epochs.getOrDefault(floor, 0);
    }

    public boolean isGenerated(int floor) {
        return generated.contains(floor);
    }

    public void markGenerated(int floor) {
        if (generated.add(floor)) m_77762_();
    }

    public void clearGenerated(int floor) {
        // Removing a floor that was not marked leaves the data unmarked.
        if (generated.remove(floor)) m_77762_();
    }

    public void setSize(int floor, int size) {
        DungeonFloorConfig cfg = get(floor);
        // Unknown floors are ignored. The size itself is stored without any range check.
        if (cfg == null) return;
        cfg.size = size;
        m_77762_();
    }

    public void markLayoutPlaced(int floor) {
        mark(floor, l -> l.placed = true);
    }

    public void markLayoutSealed(int floor) {
        mark(floor, l -> l.sealed = true);
    }

    public void markLayoutGrounded(int floor) {
        mark(floor, l -> l.grounded = true);
    }

    public void markLayoutConnected(int floor) {
        mark(floor, l -> l.connected = true);
    }

    public void markLayoutCrated(int floor) {
        mark(floor, l -> l.crated = true);
    }

    public void markLayoutSpawned(int floor) {
        mark(floor, l -> l.spawned = true);
    }

    /** Whether the floor's guardian fell and no bossreset has brought it back since. */
    public boolean isBossDefeated(int floor) {
        return bossDefeated.contains(floor);
    }

    public void markBossDefeated(int floor) {
        if (bossDefeated.add(floor)) m_77762_();
    }

    /** Re-locks a defeated guardian; true if it had been defeated. */
    public boolean clearBossDefeated(int floor) {
        boolean was = bossDefeated.remove(floor);
        if (was) m_77762_();
        return was;
    }

    /**
     * Shared by the markLayout* setters. When no layout is stored for the floor, the flag is not
     * recorded and nothing is marked.
     */
    private void mark(int floor, java.util.function.Consumer<DungeonRoomLayout> flag) {
        DungeonRoomLayout layout = layouts.get(floor);
        if (layout == null) return;
        flag.accept(layout);
        m_77762_();
    }

    /**
     * Writes what a restart must keep: sizes, generated and defeated flags, epochs, and each
     * floor's layout with its rooms, markers and the build stages done, so a standing floor is not
     * built again.
     */
    public CompoundTag m_7176_(CompoundTag tag) {
        // Every existing floor is written, even one with no layout, so load can restore its size,
        // flags and epoch.
        for (int n = 1; n <= floors.size(); n++) {
            CompoundTag f = new CompoundTag();
            f.m_128405_("size", floors.get(n - 1).size);
            f.m_128379_("generated", generated.contains(n));
            f.m_128379_("bossDefeated", bossDefeated.contains(n));
            f.m_128405_("epoch", relocationEpoch(n));
            DungeonRoomLayout layout = layouts.get(n);
            // The layout key is left out when there is none; load checks for a compound before
            // reading it.
            if (layout != null) f.m_128365_("layout", saveLayout(layout));
            tag.m_128365_(Integer.toString(n), f);
        }
        return tag;
    }

    private static CompoundTag saveLayout(DungeonRoomLayout layout) {
        CompoundTag l = new CompoundTag();
        l.m_128356_("seed", layout.seed);
        l.m_128359_("style", layout.style);
        l.m_128405_("originY", layout.originY);
        l.m_128379_("placed", layout.placed);
        l.m_128379_("sealed", layout.sealed);
        l.m_128379_("grounded", layout.grounded);
        l.m_128379_("connected", layout.connected);
        l.m_128379_("crated", layout.crated);
        l.m_128379_("spawned", layout.spawned);
        ListTag rooms = new ListTag();
        for (GridPlacement p : layout.placements) {
            CompoundTag r = new CompoundTag();
            // The anchor cell is stored as a three-int array in the order gx, gy, gz.
            r.m_128385_("cell", new int[] {p.gx, p.gy, p.gz});
            // Stored by enum name and read back with Rotation.valueOf, which throws for a name
            // that matches no constant.
            r.m_128359_("rotation", p.rotation.name());
            r.m_128359_("pool", p.roomType);
            r.m_128359_("template", p.templatePath);
            // Markers are absolute world positions, flattened so each list becomes a single int
            // array.
            r.m_128385_("portals", flatten(p.portalMarkers));
            r.m_128385_("chests", flatten(p.chestMarkers));
            r.m_128385_("enemies", flatten(p.enemyMarkers));
            rooms.add(r);
        }
        l.m_128365_("rooms", rooms);
        return l;
    }

    private static DungeonRoomLayout loadLayout(CompoundTag l) {
        List<GridPlacement> rooms = new ArrayList<>();
        // 10 is the compound tag type, so only compound entries of the rooms list are read.
        for (Tag t : l.m_128437_("rooms", 10)) {
            CompoundTag r = (CompoundTag) t;
            int[] cell = r.m_128465_("cell");
            GridPlacement p = new GridPlacement(cell[0], cell[1], cell[2], Rotation.valueOf(r.m_128461_("rotation")),
                    r.m_128461_("pool"), r.m_128461_("template"));
            p.portalMarkers.addAll(unflatten(r.m_128465_("portals")));
            p.chestMarkers.addAll(unflatten(r.m_128465_("chests")));
            p.enemyMarkers.addAll(unflatten(r.m_128465_("enemies")));
            rooms.add(p);
        }
        // placed and originY go through the constructor; the other stage flags are set afterwards.
        DungeonRoomLayout layout = new DungeonRoomLayout(l.m_128454_("seed"), l.m_128461_("style"), rooms,
                l.m_128471_("placed"), l.m_128451_("originY"));
        layout.sealed = l.m_128471_("sealed");
        layout.grounded = l.m_128471_("grounded");
        layout.connected = l.m_128471_("connected");
        layout.crated = l.m_128471_("crated");
        layout.spawned = l.m_128471_("spawned");
        return layout;
    }

    private static int[] flatten(List<BlockPos> positions) {
        // Three ints per position in x, y, z order: two positions give an array of 6.
        int[] xyz = new int[positions.size() * 3];
        for (int i = 0; i < positions.size(); i++) {
            BlockPos p = positions.get(i);
            xyz[3 * i] = p.m_123341_();
            xyz[3 * i + 1] = p.m_123342_();
            xyz[3 * i + 2] = p.m_123343_();
        }
        return xyz;
    }

    private static List<BlockPos> unflatten(int[] xyz) {
        List<BlockPos> out = new ArrayList<>();
        // The i + 2 < length guard drops a trailing incomplete triple, so an array of 7 ints
        // yields two positions.
        for (int i = 0; i + 2 < xyz.length; i += 3) out.add(new BlockPos(xyz[i], xyz[i + 1], xyz[i + 2]));
        return out;
    }

    static DungeonFloors load(CompoundTag tag) {
        // Starts from fresh defaults so the settings other than size always come from the current
        // Config.
        DungeonFloors d = new DungeonFloors();
        // Iterates only over today's floor count; saved keys above it are never read.
        for (int n = 1; n <= d.floors.size(); n++) {
            // A floor with no saved compound keeps its defaults: not generated, not defeated, no
            // layout, epoch 0.
            if (!tag.m_128425_(Integer.toString(n), 10)) continue;
            CompoundTag f = tag.m_128469_(Integer.toString(n));
            d.floors.get(n - 1).size = f.m_128451_("size");
            if (f.m_128471_("generated")) d.generated.add(n);
            if (f.m_128471_("bossDefeated")) d.bossDefeated.add(n);
            // An epoch entry is stored for every floor found in the tag, even when it is 0.
            d.epochs.put(n, f.m_128451_("epoch"));
            if (f.m_128425_("layout", 10)) d.layouts.put(n, loadLayout(f.m_128469_("layout")));
        }
        return d;
    }
}
