// Stand-in for the host's block with a block entity: the level asks it for one where it is placed.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface EntityBlock {
    /** A new block entity (a chest's contents, for example) for a position. */
    BlockEntity newBlockEntity(BlockPos pos, BlockState state);
}
