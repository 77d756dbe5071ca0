// Stand-in for the host's chunk as generation and chunk events see it.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;

public interface ChunkAccess {
    /** m_7697_: getPos. */
    ChunkPos m_7697_();

    /** m_5885_: getHeight, the y of the column's top block (chunk-local x and z). */
    int m_5885_(Heightmap.Types type, int x, int z);
}
