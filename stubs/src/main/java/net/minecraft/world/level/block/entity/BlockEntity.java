// Stand-in for the host's block entity: data kept at one block position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos f_58858_;
    /** The level it stands in, set as it is placed there. */
    @Nullable
    protected Level f_58857_;

    protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
    }

    /** m_58903_: getType. */
    public BlockEntityType<?> m_58903_() {
        return type;
    }

    /** m_142339_: setLevel. */
    public void setLevel(Level level) {
        this.f_58857_ = level;
    }

    /** m_6596_: setChanged, so the next save of its level writes its chunk's block entities again. */
    public void m_6596_() {
        if (f_58857_ != null) f_58857_.blockEntityChanged(f_58858_);
    }

    /** m_7531_: triggerEvent, true when this block entity takes the block event (and its clients should get it). */
    public boolean m_7531_(int id, int param) {
        return false;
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
