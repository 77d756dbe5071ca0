// Stand-in for the host's world border; the stand-in's border stays centred on the origin, as a new world's does.
package net.minecraft.world.level.border;

public class WorldBorder {
    /** m_6347_: getCenterX. */
    public double m_6347_() {
        return 0.0;
    }

    /** m_6345_: getCenterZ. */
    public double m_6345_() {
        return 0.0;
    }
}
