package net.bravotec.shuruisutilities.ragnarok;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.RegistryObject;

/** The RGNPC entity type, {@code dmz_ragnarok:rgnpc}, registered on first use. */
public final class RgNpcEntities {

    public static final RegistryObject<EntityType<RgNpcEntity>> RGNPC = RegistryObject.of(() ->
            Registry.m_122965_(BuiltInRegistries.f_256780_, new ResourceLocation("dmz_ragnarok", "rgnpc"),
                    new EntityType<>(RgNpcEntity::new, 0.6F, 1.8F)));

    private RgNpcEntities() {
    }
}
