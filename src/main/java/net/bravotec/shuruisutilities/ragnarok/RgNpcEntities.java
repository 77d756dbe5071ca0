/*
 * Holds the RGNPC entity type as a registry handle whose supplier builds it from RgNpcEntity's
 * constructor in the MISC category.
 */
package net.bravotec.shuruisutilities.ragnarok;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.RegistryObject;

/** The RGNPC entity type, {@code dmz_ragnarok:rgnpc}, registered on first use. */
public final class RgNpcEntities {

    /**
     * Registered in the built-in entity type registry under the dmz_ragnarok namespace, not the
     * suite's mod id, with a 0.6 by 1.8 size.
     */
    public static final RegistryObject<EntityType<RgNpcEntity>> RGNPC = RegistryObject.of(() ->
            Registry.m_122965_(BuiltInRegistries.f_256780_, new ResourceLocation("dmz_ragnarok", "rgnpc"),
                    EntityType.Builder.m_20704_(RgNpcEntity::new, MobCategory.MISC)
                            .m_20699_(0.6F, 1.8F).m_20712_("rgnpc")));

    private RgNpcEntities() {
    }
}
