// Stand-in for the host's level as seen by world generation.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface WorldGenLevel extends LevelReader {
    /** m_7731_: setBlock. */
    boolean m_7731_(BlockPos pos, BlockState state, int flags);
}
