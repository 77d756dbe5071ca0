/*
 * Defines a tameable Saibaman pet and registers its entity type, a creature 0.6 wide and 1.2 tall,
 * while the class is initialised.
 */
package net.bravotec.shuruisutilities.saibaman;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

/** A tamed Saibaman that keeps its owner company; one told to sit stays where it is. */
public class SaibamanPetEntity extends TamableAnimal {

    /**
     * Registration runs in the static initialiser, so the class's first use registers the type,
     * once.
     */
    public static final EntityType<SaibamanPetEntity> TYPE = Registry.m_122965_(BuiltInRegistries.f_256780_,
            new ResourceLocation("dmz_ragnarok", "saibaman_pet"),
            EntityType.Builder.m_20704_(SaibamanPetEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.2F).m_20712_("saibaman_pet"));

    /**
     * This signature matches the factory SaibamanPetEntity::new handed to the type builder.
     */
    public SaibamanPetEntity(EntityType<? extends SaibamanPetEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public AgeableMob m_142606_(ServerLevel level, AgeableMob otherParent) {
        // Returning null means breeding produces no offspring.
        return null;
    }
}
