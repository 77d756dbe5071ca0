// Stand-in for DragonMineZ's definition of a dragon that grants wishes.
package com.dragonminez.common.dragonball;

import java.util.Set;

/** A dragon: the ball sets that summon it and the wish screen (wish list) it offers. */
public class DragonDefinition {

    private final String wishScreenId;
    private final Set<String> ballSets;

    DragonDefinition(String wishScreenId, Set<String> ballSets) {
        this.wishScreenId = wishScreenId;
        this.ballSets = Set.copyOf(ballSets);
    }

    public boolean supportsBallSet(String setId) {
        return ballSets.contains(setId);
    }

    public String getWishScreenId() {
        return wishScreenId;
    }
}
