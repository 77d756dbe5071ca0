// Stand-in for the host's vanilla statistics that the suite reads.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public final class Stats {
    private Stats() {
    }

    /** f_12988_: CUSTOM. */
    public static final StatType<ResourceLocation> f_12988_ = new StatType<>("minecraft:custom");
    /** f_144255_: PLAY_TIME, in ticks. */
    public static final ResourceLocation f_144255_ = new ResourceLocation("play_time");
}
