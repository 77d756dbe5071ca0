/*
 * Each placed block gets its own spawner block entity, and the block hands every tick to that
 * entity's serverTick along with the level and position.
 */
package net.bravotec.dev.shuruis_dmz_dungeons.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A spawner that looks like the floor block it replaced; its {@link SpawnerConfig} lives in its block entity. */
public class AdvancedSpawnerBlock extends Block implements EntityBlock {

    public AdvancedSpawnerBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // A fresh entity per position, so each spawner keeps its own config.
        return new AdvancedSpawnerBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // The same ticker is returned for every level and type; the instanceof check skips any
        // block entity that is not a spawner.
        return (l, pos, s, be) -> {
            if (be instanceof AdvancedSpawnerBlockEntity spawner) spawner.serverTick(l, pos);
        };
    }
}
