package net.bravotec.shuruisutilities.saibaman;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

/** A tamed Saibaman that keeps its owner company; one told to sit stays where it is. */
public class SaibamanPetEntity extends TamableAnimal {

    public static final EntityType<SaibamanPetEntity> TYPE = Registry.m_122965_(BuiltInRegistries.f_256780_,
            new ResourceLocation("dmz_ragnarok", "saibaman_pet"), new EntityType<>(SaibamanPetEntity::new, 0.6F, 1.2F));

    public SaibamanPetEntity(EntityType<? extends SaibamanPetEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob otherParent) {
        return null;
    }
}
