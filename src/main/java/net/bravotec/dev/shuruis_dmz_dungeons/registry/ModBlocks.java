package net.bravotec.dev.shuruis_dmz_dungeons.registry;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.RegistryObject;
import net.bravotec.dev.shuruis_dmz_dungeons.block.AdvancedSpawnerBlock;
import net.bravotec.dev.shuruis_dmz_dungeons.block.CrateBlock;

/** The dungeon half's blocks, registered under the suite's mod id on first use. */
public final class ModBlocks {

    public static final RegistryObject<Block> CRATE_CHEST = block("crate_chest", () -> new CrateBlock(Block.Properties.m_284310_()));
    public static final RegistryObject<Block> CRATE_BARREL = block("crate_barrel", () -> new CrateBlock(Block.Properties.m_284310_()));
    public static final RegistryObject<Block> ADVANCED_SPAWNER = block("advanced_spawner",
            () -> new AdvancedSpawnerBlock(Block.Properties.m_284310_()));

    private ModBlocks() {}

    private static RegistryObject<Block> block(String name, Supplier<Block> factory) {
        return RegistryObject.of(() -> Registry.m_122965_(BuiltInRegistries.f_256975_,
                new ResourceLocation("dmz_ragnarok", name), factory.get()));
    }
}
