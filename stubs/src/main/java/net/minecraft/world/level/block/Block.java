// Stand-in for the host's block kind: id, state properties, and whether it is air, solid or liquid.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block implements ItemLike {
    private final Properties properties;
    private final StateDefinition stateDefinition;
    private BlockState defaultState;

    /** A block starts in its first state; a subclass registers another default in its constructor. */
    public Block(Properties properties) {
        this.properties = properties;
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>();
        m_7926_(builder);
        this.stateDefinition = builder.build();
        this.defaultState = new BlockState(this, stateDefinition.firstValues());
    }

    /** m_7926_: createBlockStateDefinition; subclasses add their properties. */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    /** m_49959_: registerDefaultState. */
    protected final void m_49959_(BlockState state) {
        defaultState = state;
    }

    /** m_49966_: defaultBlockState. */
    public BlockState m_49966_() {
        return defaultState;
    }

    /** m_49965_: getStateDefinition. */
    public StateDefinition m_49965_() {
        return stateDefinition;
    }

    /** m_7705_: getDescriptionId, "block.<namespace>.<path>". */
    public String m_7705_() {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(this);
        return id == null ? "block.unregistered" : "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    /**
     * m_49931_: updateFromNeighbourShapes. None of the stand-in's blocks changes shape with its neighbours
     * (no fences, walls or stairs), so the state stays as it is.
     */
    public static BlockState m_49931_(BlockState state, net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos) {
        return state;
    }

    /** The block an item places, air for any other item (m_49814_: byItem). */
    public static Block m_49814_(Item item) {
        return item instanceof BlockItem b ? b.m_40614_() : Blocks.f_50016_;
    }

    @Override
    public Item m_5456_() {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(this);
        Item item = BuiltInRegistries.f_257033_.m_7745_(id);
        return item != null ? item : Items.f_41852_;
    }

    public boolean isAir() {
        return properties.air;
    }

    public boolean isSolid() {
        return properties.solid;
    }

    /** m_8133_: triggerEvent, true when the block takes a block event, which its level then sends to the players near. */
    public boolean m_8133_(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, int id, int param) {
        return false;
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(this);
        return id == null ? "unregistered_block" : id.toString();
    }

    /** How a block is built. */
    public static class Properties {
        boolean air;
        boolean solid = true;

        /** m_284310_: of, a solid block. */
        public static Properties m_284310_() {
            return new Properties();
        }

        /** m_60910_: noCollission, a block that nothing stands on. */
        public Properties m_60910_() {
            solid = false;
            return this;
        }

        /** An air block. */
        public Properties air() {
            air = true;
            solid = false;
            return this;
        }
    }
}
