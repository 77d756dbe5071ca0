// Stand-in for the host's vanilla blocks that the suite and the flat ground use.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Blocks {
    private Blocks() {
    }

    /** f_50016_: AIR. */
    public static final Block f_50016_ = register("air", new Block(Block.Properties.m_284310_().air()));
    /** f_50069_: STONE. */
    public static final Block f_50069_ = register("stone", new Block(Block.Properties.m_284310_()));
    /** f_50440_: GRASS_BLOCK. */
    public static final Block f_50440_ = register("grass_block", new Block(Block.Properties.m_284310_()));
    /** f_50493_: DIRT. */
    public static final Block f_50493_ = register("dirt", new Block(Block.Properties.m_284310_()));
    /** f_50752_: BEDROCK. */
    public static final Block f_50752_ = register("bedrock", new Block(Block.Properties.m_284310_()));
    /** f_50087_: CHEST. */
    public static final Block f_50087_ = register("chest", new ChestBlock(Block.Properties.m_284310_()));
    /** f_50375_: BARRIER. */
    public static final Block f_50375_ = register("barrier", new Block(Block.Properties.m_284310_()));
    /** f_50083_: FIRE. */
    public static final Block f_50083_ = register("fire", new Block(Block.Properties.m_284310_().m_60910_()));
    /** f_50450_: MAGMA_BLOCK. */
    public static final Block f_50450_ = register("magma_block", new Block(Block.Properties.m_284310_()));
    /** f_50096_: COBBLESTONE. */
    public static final Block f_50096_ = register("cobblestone", new Block(Block.Properties.m_284310_()));
    /** f_50134_: NETHERRACK. */
    public static final Block f_50134_ = register("netherrack", new Block(Block.Properties.m_284310_()));
    /** f_50259_: END_STONE. */
    public static final Block f_50259_ = register("end_stone", new Block(Block.Properties.m_284310_()));
    /** f_50333_: QUARTZ_BLOCK. */
    public static final Block f_50333_ = register("quartz_block", new Block(Block.Properties.m_284310_()));
    /** f_152544_: MOSS_BLOCK. */
    public static final Block f_152544_ = register("moss_block", new Block(Block.Properties.m_284310_()));
    /** f_50291_: WHITE_WOOL. */
    public static final Block f_50291_ = register("white_wool", new Block(Block.Properties.m_284310_()));
    /** f_50470_: GRAVEL. */
    public static final Block f_50470_ = register("gravel", new Block(Block.Properties.m_284310_()));
    /** f_152481_: DIRT_PATH. */
    public static final Block f_152481_ = register("dirt_path", new Block(Block.Properties.m_284310_()));
    /** f_50678_: JIGSAW. */
    public static final Block f_50678_ = register("jigsaw", new JigsawBlock(Block.Properties.m_284310_()));

    /** f_50677_: STRUCTURE_BLOCK. */
    public static final Block f_50677_ = register("structure_block", new Block(Block.Properties.m_284310_()));

    static {
        // A bed to sleep in; no caller names it by field.
        register("red_bed", new BedBlock(Block.Properties.m_284310_()));
    }

    private static Block register(String name, Block block) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation(name), block);
    }
}
