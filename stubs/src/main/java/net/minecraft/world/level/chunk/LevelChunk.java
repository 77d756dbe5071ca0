// Stand-in for the host's loaded chunk: a 16x16 column window onto its level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk implements ChunkAccess {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    @Override
    public ChunkPos m_7697_() {
        return pos;
    }

    @Override
    public int m_5885_(Heightmap.Types type, int x, int z) {
        // Heights come from the level, not from height maps kept by the chunk as in the host.
        return level.m_6924_(type, pos.m_45604_() + (x & 15), pos.m_45605_() + (z & 15)) - 1;
    }

    @Override
    public String toString() {
        return "LevelChunk" + pos + " in " + level.m_46472_().m_135782_();
    }
}
