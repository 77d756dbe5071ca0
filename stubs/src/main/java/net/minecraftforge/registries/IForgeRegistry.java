// Stand-in for Forge's view of a game registry.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

import java.util.Set;

/** Ids to entries and back. */
public interface IForgeRegistry<V> {

    /** The id of a registered entry, null when it is not registered. */
    ResourceLocation getKey(V value);

    /** The entry of an id, null when nothing is registered under it. */
    V getValue(ResourceLocation key);

    boolean containsKey(ResourceLocation key);

    Set<ResourceLocation> getKeys();
}
