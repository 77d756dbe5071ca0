/*
 * Declares three blocks and two block entity types in the "dmz_ragnarok" namespace, each held by a
 * RegistryObject built from a supplier. Each block entity type's supplier calls get() on its
 * blocks, so resolving a block entity type also resolves the blocks it lists. Both crate blocks
 * share one "crate" block entity type, while the spawner has its own. Adding a block means adding
 * a field through block(), and adding it to the matching builder below if it should carry that
 * block entity.
 */
package net.bravotec.dev.shuruis_dmz_dungeons.registry;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.RegistryObject;
import net.bravotec.dev.shuruis_dmz_dungeons.block.AdvancedSpawnerBlock;
import net.bravotec.dev.shuruis_dmz_dungeons.block.AdvancedSpawnerBlockEntity;
import net.bravotec.dev.shuruis_dmz_dungeons.block.CrateBlock;
import net.bravotec.dev.shuruis_dmz_dungeons.block.CrateBlockEntity;

/** The dungeon half's blocks and their block entity types, registered under the suite's mod id on first use. */
public final class ModBlocks {

    /**
     * The chest and the barrel are the same CrateBlock class with the same properties; only their
     * registry names differ.
     */
    public static final RegistryObject<Block> CRATE_CHEST = block("crate_chest", () -> new CrateBlock(Block.Properties.m_284310_()));
    public static final RegistryObject<Block> CRATE_BARREL = block("crate_barrel", () -> new CrateBlock(Block.Properties.m_284310_()));
    public static final RegistryObject<Block> ADVANCED_SPAWNER = block("advanced_spawner",
            () -> new AdvancedSpawnerBlock(Block.Properties.m_284310_()));
    /**
     * Both crate blocks are listed, so either one can hold a CrateBlockEntity; a new crate variant
     * has to be added to this list as well.
     */
    public static final RegistryObject<BlockEntityType<CrateBlockEntity>> CRATE_ENTITY = RegistryObject.of(
            () -> Registry.m_122965_(BuiltInRegistries.f_257049_, new ResourceLocation("dmz_ragnarok", "crate"),
                    BlockEntityType.Builder.m_155273_(CrateBlockEntity::new, CRATE_CHEST.get(), CRATE_BARREL.get()).m_58966_(null)));
    public static final RegistryObject<BlockEntityType<AdvancedSpawnerBlockEntity>> ADVANCED_SPAWNER_ENTITY = RegistryObject.of(
            () -> Registry.m_122965_(BuiltInRegistries.f_257049_, new ResourceLocation("dmz_ragnarok", "advanced_spawner"),
                    BlockEntityType.Builder.m_155273_(AdvancedSpawnerBlockEntity::new, ADVANCED_SPAWNER.get()).m_58966_(null)));

    private ModBlocks() {}

    /**
     * factory.get() runs only inside the outer lambda, so the block itself is constructed when
     * this RegistryObject's supplier is first run, not when the class loads.
     */
    private static RegistryObject<Block> block(String name, Supplier<Block> factory) {
        return RegistryObject.of(() -> Registry.m_122965_(BuiltInRegistries.f_256975_,
                new ResourceLocation("dmz_ragnarok", name), factory.get()));
    }
}
