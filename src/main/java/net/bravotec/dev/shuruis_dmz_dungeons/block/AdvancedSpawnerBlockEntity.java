package net.bravotec.dev.shuruis_dmz_dungeons.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** An advanced spawner's data: what it spawns and the block it is disguised as. */
public class AdvancedSpawnerBlockEntity extends BlockEntity {

    private SpawnerConfig config = new SpawnerConfig();

    public AdvancedSpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public SpawnerConfig getConfig() {
        return config;
    }

    /** Takes the config a floor build generated for this spawner. */
    public void applyGeneratedConfig(SpawnerConfig config) {
        this.config = config;
    }
}
