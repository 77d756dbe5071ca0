// Stand-in for the host's built-in registries of items, blocks, block entity types, entity types, effects and sounds.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    private BuiltInRegistries() {
    }

    /** f_256894_: SOUND_EVENT. */
    public static final Registry<SoundEvent> f_256894_ = new Registry<>(ResourceKey.m_135788_(new ResourceLocation("sound_event")));
    /** f_256974_: MOB_EFFECT. */
    public static final Registry<MobEffect> f_256974_ = new Registry<>(ResourceKey.m_135788_(new ResourceLocation("mob_effect")));
    /** f_256975_: BLOCK. */
    public static final Registry<Block> f_256975_ = new Registry<>(ResourceKey.m_135788_(new ResourceLocation("block")));
    /** f_257033_: ITEM. */
    public static final Registry<Item> f_257033_ = new Registry<>(ResourceKey.m_135788_(new ResourceLocation("item")));
    /** f_257049_: BLOCK_ENTITY_TYPE. */
    public static final Registry<BlockEntityType<?>> f_257049_ = new Registry<>(ResourceKey.m_135788_(new ResourceLocation("block_entity_type")));
    /** f_256780_: ENTITY_TYPE. */
    public static final Registry<EntityType<?>> f_256780_ = new Registry<>(ResourceKey.m_135788_(new ResourceLocation("entity_type")));

    /** Loads the vanilla entries, so lookups by id find them before any code names a field. */
    public static void bootStrap() {
        Blocks.f_50016_.hashCode();
        Items.f_41852_.hashCode();
        EntityType.f_20532_.hashCode();
        MobEffects.f_19597_.hashCode();
        SoundEvents.f_12275_.hashCode();
    }
}
