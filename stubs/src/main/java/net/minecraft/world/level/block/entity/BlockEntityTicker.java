// Stand-in for the host's block entity ticker: what a level runs each tick for a block entity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BlockEntityTicker<T extends BlockEntity> {
    /** m_155252_: tick. */
    void m_155252_(Level level, BlockPos pos, BlockState state, T blockEntity);
}
