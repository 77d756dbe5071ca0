// Stand-in for DragonMineZ's dragon ball block.
package com.dragonminez.common.init.block.custom;

import net.minecraft.world.level.block.Block;

/** One ball of a set, standing in the world as a block. */
public class DragonBallBlock extends Block {

    private final String ballSetId;

    public DragonBallBlock(String ballSetId) {
        super(Block.Properties.m_284310_());
        this.ballSetId = ballSetId;
    }

    public String getBallSetId() {
        return ballSetId;
    }
}
