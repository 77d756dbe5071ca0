// Stand-in for Forge's registries of blocks, items and entity types, backed by the host's built-in registries.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import java.util.Set;

/** The game's registries as mods see them: the vanilla entries plus what the mods registered. */
public class ForgeRegistries {

    public static final IForgeRegistry<Block> BLOCKS = new Backed<>(BuiltInRegistries.f_256975_);
    public static final IForgeRegistry<Item> ITEMS = new Backed<>(BuiltInRegistries.f_257033_);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new Backed<>(BuiltInRegistries.f_256780_);

    static {
        // The vanilla entries are loaded first, so a lookup by id finds them before any code names a field.
        BuiltInRegistries.bootStrap();
    }

    /** One host registry seen through Forge's interface. */
    private record Backed<V>(Registry<V> registry) implements IForgeRegistry<V> {

        @Override
        public ResourceLocation getKey(V value) {
            return registry.m_7981_(value);
        }

        @Override
        public V getValue(ResourceLocation key) {
            return registry.m_7745_(key);
        }

        @Override
        public boolean containsKey(ResourceLocation key) {
            return registry.m_7804_(key);
        }

        @Override
        public Set<ResourceLocation> getKeys() {
            return registry.m_6566_();
        }
    }
}
