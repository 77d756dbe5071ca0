package net.bravotec.shuruisutilities.npcregion;

import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The natural ground a drop or a spawned NPC should stand on, rather than a roof, a tree or a build. */
public final class GroundBlocks {
    private GroundBlocks() {}

    private static final Set<Block> PREFERRED = Set.of(Blocks.f_50440_, Blocks.f_50493_, Blocks.f_50069_,
            Blocks.f_50470_, Blocks.f_152544_, Blocks.f_152481_, Blocks.f_50134_, Blocks.f_50259_);

    public static boolean isPreferredGround(BlockState state) {
        return state != null && PREFERRED.contains(state.m_60734_());
    }
}
