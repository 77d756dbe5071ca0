package net.bravotec.shuruisutilities.ritual;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.RegistryObject;

/** The idol block, {@code dmz_ragnarok:shenron_idol}, registered on first use: the mod uses it as it is built. */
public final class ShenronIdol {

    public static final RegistryObject<Block> BLOCK = RegistryObject.of(() -> Registry.m_122965_(BuiltInRegistries.f_256975_,
            new ResourceLocation("dmz_ragnarok", "shenron_idol"), new ShenronIdolBlock(Block.Properties.m_284310_())));

    private ShenronIdol() {
    }
}
