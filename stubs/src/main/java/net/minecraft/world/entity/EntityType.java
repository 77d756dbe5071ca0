// Stand-in for the host's entity kind: an id, a size and a factory, kept in the entity type registry.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

import java.util.Optional;
import java.util.function.Function;

public class EntityType<T extends Entity> {
    /** f_20532_: PLAYER; players are made by the player list, not by this factory. */
    public static final EntityType<Player> f_20532_ = register("player", new EntityType<>(null, 0.6F, 1.8F));
    /** f_20461_: ITEM. */
    public static final EntityType<ItemEntity> f_20461_ = register("item", new EntityType<>(ItemEntity::new, 0.25F, 0.25F));
    /** f_20501_: ZOMBIE. */
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> f_20501_ = register("zombie", new EntityType<>(net.minecraft.world.entity.monster.Zombie::new, 0.6F, 1.95F));
    /** f_268607_: TEXT_DISPLAY. */
    public static final EntityType<Display.TextDisplay> f_268607_ = register("text_display", new EntityType<>(Display.TextDisplay::new, 0.0F, 0.0F));
    /** f_268643_: ITEM_DISPLAY. */
    public static final EntityType<Display.ItemDisplay> f_268643_ = register("item_display", new EntityType<>(Display.ItemDisplay::new, 0.0F, 0.0F));

    @Nullable
    private final EntityFactory<T> factory;
    private final float width;
    private final float height;

    private EntityType(@Nullable EntityFactory<T> factory, float width, float height) {
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType<T> type) {
        return BuiltInRegistries.f_256780_.register(new ResourceLocation(name), type);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** m_20613_: getKey; like the host's defaulted registry, a type it does not hold reads as the default. */
    public static ResourceLocation m_20613_(EntityType<?> type) {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
        return id != null ? id : new ResourceLocation("minecraft", "pig");
    }

    /** m_20632_: byString. */
    public static Optional<EntityType<?>> m_20632_(String id) {
        return Optional.ofNullable(BuiltInRegistries.f_256780_.m_7745_(ResourceLocation.m_135820_(id)));
    }

    /** m_20675_: getDescriptionId, "entity.<namespace>.<path>". */
    public String m_20675_() {
        ResourceLocation id = m_20613_(this);
        return "entity." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    /** m_20676_: getDescription. */
    public Component m_20676_() {
        return Component.m_237115_(m_20675_());
    }

    /** m_20615_: create a new entity of this kind in a level, not yet added; null for kinds without a factory. */
    @Nullable
    public T m_20615_(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    /** m_20642_: create from saved data, null for an unknown or unbuildable id. */
    public static Optional<Entity> m_20642_(CompoundTag tag, Level level) {
        Optional<EntityType<?>> type = m_20632_(tag.m_128461_("id"));
        if (type.isEmpty()) return Optional.empty();
        Entity e = type.get().m_20615_(level);
        if (e == null) return Optional.empty();
        e.m_20258_(tag);
        return Optional.of(e);
    }

    /** m_20645_: loadEntityRecursive; the entity from its save, passed through a function that may place it. */
    @Nullable
    public static Entity m_20645_(CompoundTag tag, Level level, Function<Entity, Entity> then) {
        return m_20642_(tag, level).map(then).orElse(null);
    }

    @Override
    public String toString() {
        return m_20613_(this).toString();
    }

    /** Builder: how a mod makes an entity kind before registering it. */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6F;
        private float height = 1.8F;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        /** m_20704_: of; the category only steers natural spawning, which the stand-in has not. */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory);
        }

        /** m_20699_: sized. */
        public Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** m_20712_: build; the id names the kind's saved-data type, which the stand-in does not convert. */
        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory, width, height);
        }
    }

    /** Builds an entity of a kind in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
