// Stand-in for the host's block entity: data kept at one block position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    /** The level it stands in, set as it is placed there. */
    @Nullable
    protected Level level;

    protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.m_7949_();
    }

    /** m_58903_: getType. */
    public BlockEntityType<?> m_58903_() {
        return type;
    }

    /** m_142339_: setLevel. */
    public void setLevel(Level level) {
        this.level = level;
    }

    /** m_6596_: setChanged, so the next save of its level writes its chunk's block entities again. */
    public void m_6596_() {
        if (level != null) level.blockEntityChanged(worldPosition);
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
