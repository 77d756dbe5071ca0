package net.bravotec.shuruisutilities.crate.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.bravotec.dev.shuruis_dmz_dungeons.block.CrateBlockEntity;

/** The suite's crate block entity: the dungeon crate with its lid animation, used for bound reward crates. */
public class SuCrateBlockEntity extends CrateBlockEntity {
    public SuCrateBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }
}
