package net.bravotec.dev.shuruis_dmz_dungeons.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A dungeon crate (chest or barrel look). Its state carries a 16-step rotation and the tier it was
 * painted with; its block entity keeps an optional fixed variant. Using it opens it
 * ({@link net.bravotec.dev.shuruis_dmz_dungeons.event.ForgeEvents}).
 */
public class CrateBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public static final IntegerProperty ROTATION = IntegerProperty.m_61631_("rotation", 0, 15);
    public static final IntegerProperty TIER = IntegerProperty.m_61631_("tier", 0, CrateTier.values().length - 1);

    public CrateBlock(Properties properties) {
        super(properties);
    }

    /** The 16-step rotation nearest to a yaw in degrees. */
    public static int rotationFromYaw(float yaw) {
        return Math.floorMod(Math.round(yaw * 16.0f / 360.0f), 16);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(f_54117_, ROTATION, TIER);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new CrateBlockEntity(pos, state);
    }

    /** A block event reaches the crate's block entity, which takes the lid's open event. */
    @Override
    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int param) {
        BlockEntity be = level.m_7702_(pos);
        return be != null && be.m_7531_(id, param);
    }
}
