/*
 * Holds the raid half's one entity type, a MISC-category type created from DimensionalTear's
 * constructor and registered in a BuiltInRegistries registry by a supplier handed to
 * RegistryObject.of.
 */
package net.bravotec.dev.shuruis_raid_bosses.registry;

import net.bravotec.dev.shuruis_raid_bosses.entity.DimensionalTear;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.RegistryObject;

/** The raid half's entity types: {@code dmz_ragnarok:dimensional_tear}, registered on first use. */
public final class ModEntities {

    /**
     * The id given to the final builder call matches the path of the ResourceLocation it is
     * registered under.
     */
    public static final RegistryObject<EntityType<DimensionalTear>> DIMENSIONAL_TEAR = RegistryObject.of(() ->
            Registry.m_122965_(BuiltInRegistries.f_256780_, new ResourceLocation("dmz_ragnarok", "dimensional_tear"),
                    EntityType.Builder.m_20704_(DimensionalTear::new, MobCategory.MISC)
                            .m_20699_(1.0F, 2.5F).m_20712_("dimensional_tear")));

    /**
     * The private constructor keeps this holder from being instantiated.
     */
    private ModEntities() {}
}
