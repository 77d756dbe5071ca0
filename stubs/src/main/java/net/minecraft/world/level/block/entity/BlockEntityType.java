// Stand-in for the host's block entity type: one kind of block entity, known in the registry by its id.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockEntityType<T extends BlockEntity> {
    /** f_58918_: CHEST. */
    public static final BlockEntityType<ChestBlockEntity> f_58918_ = BuiltInRegistries.f_257049_.register(new ResourceLocation("chest"),
            Builder.m_155273_(ChestBlockEntity::new, Blocks.f_50087_).m_58966_(null));

    private BlockEntityType() {
    }

    /** How a block entity of a type is made for a position. */
    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private Builder() {
        }

        /** m_155273_: of, the type of the block entities that the factory makes for the blocks given. */
        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, Block... blocks) {
            return new Builder<>();
        }

        /** m_58966_: build; the stand-in converts no old saves, so it takes no data fixer type (null). */
        public BlockEntityType<T> m_58966_(Object dataFixerType) {
            return new BlockEntityType<>();
        }
    }
}
