// Stand-in for DragonMineZ's per-level record of where the dragon balls are.
package com.dragonminez.server.world.data;

import com.dragonminez.common.dragonball.DragonBallSetDefinition;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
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
 * handed out are the live ones; whoever changes them marks the data dirty, and the level's save
 * writes it.
 */
public class DragonBallSavedData extends SavedData {

    private static final String NAME = "dragonminez_dragon_balls";

    private final Map<String, Map<Integer, List<BlockPos>>> active = new HashMap<>();
    private final Map<String, Map<Integer, List<BlockPos>>> pending = new HashMap<>();
    private final Map<String, Boolean> firstSpawnComplete = new HashMap<>();

    public static DragonBallSavedData get(ServerLevel level) {
        return level.m_8895_().m_164861_(DragonBallSavedData::load, DragonBallSavedData::new, NAME);
    }

    private static DragonBallSavedData load(CompoundTag tag) {
        DragonBallSavedData d = new DragonBallSavedData();
        read(tag.m_128469_("active"), d.active);
        read(tag.m_128469_("pending"), d.pending);
        CompoundTag first = tag.m_128469_("firstSpawnComplete");
        for (String set : first.m_128431_()) d.firstSpawnComplete.put(set, first.m_128471_(set));
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("active", write(active));
        tag.m_128365_("pending", write(pending));
        CompoundTag first = new CompoundTag();
        firstSpawnComplete.forEach(first::m_128379_);
        tag.m_128365_("firstSpawnComplete", first);
        return tag;
    }

    /** Each set, each star: the packed positions. */
    private static CompoundTag write(Map<String, Map<Integer, List<BlockPos>>> bySet) {
        CompoundTag sets = new CompoundTag();
        bySet.forEach((set, byStar) -> {
            CompoundTag stars = new CompoundTag();
            byStar.forEach((star, list) -> {
                ListTag positions = new ListTag();
                for (BlockPos pos : list) {
                    CompoundTag entry = new CompoundTag();
                    entry.m_128356_("Pos", pos.m_121878_());
                    positions.add(entry);
                }
                stars.m_128365_(String.valueOf(star), positions);
            });
            sets.m_128365_(set, stars);
        });
        return sets;
    }

    private static void read(CompoundTag sets, Map<String, Map<Integer, List<BlockPos>>> into) {
        for (String set : sets.m_128431_()) {
            CompoundTag stars = sets.m_128469_(set);
            Map<Integer, List<BlockPos>> byStar = stars(into, set);
            for (String star : stars.m_128431_()) {
                ListTag positions = stars.m_128437_(star, 10);
                for (int i = 0; i < positions.size(); i++) {
                    byStar.get(Integer.parseInt(star)).add(BlockPos.m_122022_(positions.m_128728_(i).m_128454_("Pos")));
                }
            }
        }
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
