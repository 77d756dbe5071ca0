// Stand-in for DragonMineZ's definition of one set of dragon balls.
package com.dragonminez.common.dragonball;

import com.dragonminez.common.init.block.custom.DragonBallBlock;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of seven balls: its id, the dimensions its balls are scattered in, and one block per star,
 * registered (with its item) as {@code dragonminez:<set>_dragon_ball_<star>}.
 */
public class DragonBallSetDefinition {

    /** Every set has balls of one to seven stars. */
    public static final int STARS = 7;

    private final String id;
    private final List<ResourceLocation> validDimensions;
    private final List<Block> blocks = new ArrayList<>();

    DragonBallSetDefinition(String id, List<ResourceLocation> validDimensions) {
        this.id = id;
        this.validDimensions = List.copyOf(validDimensions);
        for (int star = 1; star <= STARS; star++) {
            ResourceLocation name = new ResourceLocation("dragonminez", id + "_dragon_ball_" + star);
            Block block = BuiltInRegistries.f_256975_.register(name, new DragonBallBlock(id));
            BuiltInRegistries.f_257033_.register(name, new BlockItem(block, new Item.Properties().m_41487_(1)));
            blocks.add(block);
        }
    }

    public String getId() {
        return id;
    }

    public List<ResourceLocation> getValidDimensions() {
        return validDimensions;
    }

    /** The block of the ball with that many stars, null for a star outside 1..7. */
    public Block getBlockForStar(int star) {
        return star >= 1 && star <= STARS ? blocks.get(star - 1) : null;
    }
}
