// Stand-in for the host's chunk generator: flat layers of blocks from the bottom of the level.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public class ChunkGenerator {
    private final Block[] layers;

    /** Layers from the bottom of the level up; the last is the surface. */
    public ChunkGenerator(Block... layers) {
        this.layers = layers;
    }

    public int surfaceY() {
        return Level.MIN_Y + layers.length - 1;
    }

    public BlockState stateAt(int y) {
        int i = y - Level.MIN_Y;
        return i >= 0 && i < layers.length ? layers[i].m_49966_() : Blocks.f_50016_.m_49966_();
    }

    /** m_223221_: getFirstFreeHeight of the generated ground. */
    public int m_223221_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return surfaceY() + 1;
    }

    /** m_214184_: getBaseColumn, the generated states of one column. */
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random) {
        BlockState[] column = new BlockState[level.m_151558_() - level.m_141937_()];
        for (int i = 0; i < column.length; i++) column[i] = stateAt(level.m_141937_() + i);
        return new NoiseColumn(level.m_141937_(), column);
    }

    /** m_213609_: applyBiomeDecoration; flat ground has no features, so it fills holes in the generated layers. */
    public void m_213609_(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        int x0 = chunk.m_7697_().m_45604_(), z0 = chunk.m_7697_().m_45605_();
        for (int x = x0; x < x0 + 16; x++) {
            for (int z = z0; z < z0 + 16; z++) {
                for (int y = level.m_141937_(); y <= surfaceY(); y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (level.m_8055_(p).m_60795_()) level.m_7731_(p, stateAt(y), 2);
                }
            }
        }
    }
}
