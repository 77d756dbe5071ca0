// Stand-in for the host's build height range of a level.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    /** m_141937_: getMinBuildHeight. */
    int m_141937_();

    /** m_151558_: getMaxBuildHeight, one above the highest block. */
    int m_151558_();
}
