// Stand-in for DragonMineZ's dragon-ball sets and dragons.
package com.dragonminez.common.dragonball;

import net.minecraft.resources.ResourceLocation;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The mod's two sets: Earth's balls, scattered in the overworld and summoning Shenron, and
 * Namek's, scattered on Namek and summoning Porunga. Their blocks are registered when this class
 * loads, which the mod's construction makes happen.
 */
public final class DragonBallDefinitions {

    private static final List<DragonBallSetDefinition> SETS = List.of(
            new DragonBallSetDefinition("earth", List.of(new ResourceLocation("minecraft", "overworld"))),
            new DragonBallSetDefinition("namek", List.of(new ResourceLocation("dragonminez", "namek"))));

    private static final Map<String, DragonBallSetDefinition> BY_ID = Map.of(
            SETS.get(0).getId(), SETS.get(0), SETS.get(1).getId(), SETS.get(1));

    private static final List<DragonDefinition> DRAGONS = List.of(
            new DragonDefinition("shenron", Set.of("earth")),
            new DragonDefinition("porunga", Set.of("namek")));

    private DragonBallDefinitions() {}

    public static List<DragonBallSetDefinition> getBallSets() {
        return SETS;
    }

    /** The set of that id, null when there is none. */
    public static DragonBallSetDefinition getBallSet(String id) {
        return id == null ? null : BY_ID.get(id);
    }

    public static List<DragonDefinition> getDragons() {
        return DRAGONS;
    }
}
