package net.bravotec.dev.shuruis_dmz_dungeons.block;

import java.util.List;

import net.minecraft.util.RandomSource;

/** A named spawner configuration with a weight, one of a floor's enemy presets. */
public final class SpawnerPreset {

    public String name = "";
    public int weight = 1;
    public SpawnerConfig config;

    /** A preset drawn by weight (weights below 1 never win), or null when none can win. */
    public static SpawnerPreset weightedPick(List<SpawnerPreset> presets, RandomSource random) {
        int total = 0;
        for (SpawnerPreset p : presets) total += Math.max(0, p.weight);
        if (total <= 0) return null;
        int roll = random.m_188503_(total);
        for (SpawnerPreset p : presets) {
            roll -= Math.max(0, p.weight);
            if (roll < 0) return p;
        }
        return null;
    }
}
