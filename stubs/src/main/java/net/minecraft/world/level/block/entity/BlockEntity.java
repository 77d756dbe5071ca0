// Stand-in for the host's block entity: data kept at one block position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;

    protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.m_7949_();
    }

    /** m_58903_: getType. */
    public BlockEntityType<?> m_58903_() {
        return type;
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
