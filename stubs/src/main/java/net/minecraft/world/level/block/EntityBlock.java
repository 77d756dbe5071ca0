// Stand-in for the host's block with a block entity: the level asks it for one where it is placed.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public interface EntityBlock {
    /** m_142194_: newBlockEntity, a new block entity (a chest's contents, for example) for a position. */
    BlockEntity m_142194_(BlockPos pos, BlockState state);

    /** m_142354_: getTicker, what the level runs each tick for this block's block entity; null for none. */
    default <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        return null;
    }
}
