// Stand-in for the host's light engine; the stand-in computes no light, chunk packets only carry a reference.
package net.minecraft.world.level.lighting;

public final class LevelLightEngine {
    private final net.minecraft.world.level.Level level;

    public LevelLightEngine(net.minecraft.world.level.Level level) {
        this.level = level;
    }

    @Override
    public String toString() {
        return "LevelLightEngine[" + level.m_46472_().m_135782_() + "]";
    }
}
