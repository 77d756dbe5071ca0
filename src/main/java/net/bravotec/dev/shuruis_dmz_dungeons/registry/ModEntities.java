package net.bravotec.dev.shuruis_dmz_dungeons.registry;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.RegistryObject;
import net.bravotec.dev.shuruis_dmz_dungeons.entity.DmzFighterEntity;

/** The dungeon half's entity types, registered under the suite's mod id on first use. */
public final class ModEntities {

    /** The fighter that floor guardians and the default enemy preset spawn. */
    public static final RegistryObject<EntityType<DmzFighterEntity>> DMZ_FIGHTER = RegistryObject.of(() ->
            Registry.m_122965_(BuiltInRegistries.f_256780_, new ResourceLocation("dmz_ragnarok", "dmz_fighter"),
                    EntityType.Builder.m_20704_(DmzFighterEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F).m_20712_("dmz_fighter")));

    private ModEntities() {}
}
