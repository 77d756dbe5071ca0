// Stand-in for DragonMineZ's stats capability key.
package com.dragonminez.common.stats;

import net.minecraftforge.common.capabilities.Capability;

/** The capability under which each player's {@link StatsData} is found. */
public final class StatsCapability {

    public static final Capability<StatsData> INSTANCE = new Capability<>("dragonminez:stats");

    private StatsCapability() {}
}
