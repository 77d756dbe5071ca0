// Stand-in for the host's block state: a block plus the values of its properties.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /** m_60734_: getBlock. */
    public Block m_60734_() {
        return block;
    }

    /** m_60713_: is this block. */
    public boolean m_60713_(Block b) {
        return block == b;
    }

    /** m_204336_: is in a block tag. */
    public boolean m_204336_(TagKey<Block> tag) {
        return tag.contains(block);
    }

    /** m_60795_: isAir. */
    public boolean m_60795_() {
        return block.isAir();
    }

    /** m_280555_: isSolid. */
    public boolean m_280555_() {
        return block.isSolid();
    }

    /** m_60819_: getFluidState; the stand-in has no fluid blocks. */
    public FluidState m_60819_() {
        return FluidState.EMPTY;
    }

    /** m_60812_: getCollisionShape, a full cube for solid blocks, empty otherwise. */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return block.isSolid() ? Shapes.m_83144_() : Shapes.m_83040_();
    }

    /** m_60783_: isFaceSturdy, every face of a solid block holds. */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        return block.isSolid();
    }

    /** m_60804_: isRedstoneConductor, solid full blocks. */
    public boolean m_60804_(BlockGetter level, BlockPos pos) {
        return block.isSolid();
    }

    /** m_60838_: isCollisionShapeFullBlock. */
    public boolean m_60838_(BlockGetter level, BlockPos pos) {
        return block.isSolid();
    }

    /** m_60710_: canSurvive; a block needs solid ground unless it is solid itself. */
    public boolean m_60710_(net.minecraft.world.level.LevelReader level, BlockPos pos) {
        return block.isSolid() || block.isAir() || level.m_8055_(pos.m_7495_()).m_280555_();
    }

    /** m_61138_: hasProperty. */
    public boolean m_61138_(Property<?> p) {
        return values.containsKey(p);
    }

    /** m_61143_: getValue. */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + block);
        return (T) v;
    }

    /** m_61124_: setValue, a new state with one value changed. */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> p, V value) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + block);
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(p, value);
        return new BlockState(block, next);
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() {
        return block.hashCode() * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        return "Block{" + block + "}" + (values.isEmpty() ? "" : values.toString());
    }
}
