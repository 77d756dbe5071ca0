// Stand-in for DragonMineZ's per-level record of where the dragon balls are.
package com.dragonminez.server.world.data;

import com.dragonminez.common.dragonball.DragonBallSetDefinition;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * For each ball set, by star: the balls standing in this level (active) and those scattered to a
 * spot not yet loaded (pending), plus whether the set's first scatter here has happened. The maps
 * handed out are the live ones; whoever changes them marks the data dirty. It lives as long as its
 * level, which in the stand-in host is the run of the server, as the balls' blocks do.
 */
public class DragonBallSavedData extends SavedData {

    private static final String NAME = "dragonminez_dragon_balls";

    private final Map<String, Map<Integer, List<BlockPos>>> active = new HashMap<>();
    private final Map<String, Map<Integer, List<BlockPos>>> pending = new HashMap<>();
    private final Map<String, Boolean> firstSpawnComplete = new HashMap<>();

    public static DragonBallSavedData get(ServerLevel level) {
        return level.m_8895_().m_164861_(tag -> new DragonBallSavedData(), DragonBallSavedData::new, NAME);
    }

    /** The set's standing balls by star; every star has a list, empty when that ball is not out. */
    public Map<Integer, List<BlockPos>> getActiveBalls(String set) {
        return stars(active, set);
    }

    /** The set's balls waiting for their spot to load, by star, in the same form. */
    public Map<Integer, List<BlockPos>> getPendingBalls(String set) {
        return stars(pending, set);
    }

    public boolean isFirstSpawnComplete(String set) {
        return firstSpawnComplete.getOrDefault(set, false);
    }

    public void setFirstSpawnComplete(String set, boolean complete) {
        firstSpawnComplete.put(set, complete);
    }

    private static Map<Integer, List<BlockPos>> stars(Map<String, Map<Integer, List<BlockPos>>> bySet, String set) {
        return bySet.computeIfAbsent(set, k -> {
            Map<Integer, List<BlockPos>> byStar = new TreeMap<>();
            for (int star = 1; star <= DragonBallSetDefinition.STARS; star++) byStar.put(star, new ArrayList<>());
            return byStar;
        });
    }
}
