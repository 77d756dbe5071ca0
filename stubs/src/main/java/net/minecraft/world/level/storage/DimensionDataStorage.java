// Stand-in for the host's store of a level's saved data, by name.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/** One level's saved data. The stand-in's levels live in memory, so there is never a written copy to load. */
public class DimensionDataStorage {

    private final Map<String, SavedData> cache = new HashMap<>();

    /** m_164861_: computeIfAbsent; the data of that name, made new the first time it is asked for. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        return (T) cache.computeIfAbsent(name, n -> create.get());
    }
}
