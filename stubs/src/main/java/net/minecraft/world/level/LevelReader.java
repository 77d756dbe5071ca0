// Stand-in for the host's read access to a level's blocks and heights.
package net.minecraft.world.level;

import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    /** m_6924_: getHeight, the first free y above the column's top block. */
    int m_6924_(Heightmap.Types type, int x, int z);
}
