// Stand-in for the host's block tags that the suite names.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

import java.util.Set;

public final class BlockTags {
    private BlockTags() {
    }

    /** f_13035_: LEAVES; the stand-in's flat levels have no leaf blocks. */
    public static final TagKey<Block> f_13035_ = new TagKey<>(new ResourceLocation("leaves"), Set.of());
}
