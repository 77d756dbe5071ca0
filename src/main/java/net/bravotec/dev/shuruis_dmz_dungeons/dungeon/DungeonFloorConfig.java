package net.bravotec.dev.shuruis_dmz_dungeons.dungeon;

import java.util.ArrayList;
import java.util.List;

import net.bravotec.dev.shuruis_dmz_dungeons.Config;
import net.bravotec.dev.shuruis_dmz_dungeons.block.DungeonCrateLoot;
import net.bravotec.dev.shuruis_dmz_dungeons.block.SpawnerConfig;
import net.bravotec.dev.shuruis_dmz_dungeons.block.SpawnerPreset;

/** One floor's settings: theme, layout, size, crates, enemies and, on a boss floor, its guardian. */
public final class DungeonFloorConfig {

    /** OVERWORLD, NETHER, END, OTHERWORLD, NAMEK, KAIO or STONY. */
    public String theme = "OVERWORLD";
    /** A {@link net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen.LayoutStyle} name; blank rolls one. */
    public String layoutStyle = "";
    public int size = Config.dungeonFloorSize;
    /** How deep the floor reaches below its ground, in blocks. */
    public int depth = 48;
    public DungeonCrateLoot crateLoot;
    /** The guardian; set only on a boss floor. */
    public SpawnerConfig boss;
    public boolean bossEnabled = true;
    public boolean enemiesEnabled = true;
    public List<SpawnerPreset> enemyPresets = new ArrayList<>();

    public boolean isBoss() {
        return boss != null;
    }

    public int clampedSize() {
        return Math.max(64, Math.min(1120, size));
    }

    public int clampedDepth() {
        return Math.max(16, Math.min(64, depth));
    }
}
