// Stand-in for the host's block entity: data kept at one block position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    protected final BlockPos worldPosition;

    protected BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos.m_7949_();
    }

    /** m_142466_: load, what the world's save kept of this block entity. */
    public void m_142466_(CompoundTag tag) {
    }

    /** m_183515_: saveAdditional, this block entity's own data for the world's save. */
    protected void m_183515_(CompoundTag tag) {
    }

    /** m_187482_: saveWithoutMetadata. */
    public CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }
}
