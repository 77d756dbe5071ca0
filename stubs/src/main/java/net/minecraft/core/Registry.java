// Stand-in for the host's registry: ids to entries and back, in registration order.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /**
     * Adds an entry; the host and the mod loader call this while loading. A server started again in the
     * same process loads its mods again, so a second registration of an id replaces the first.
     */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        T old = byId.put(id, value);
        if (old != null) byValue.remove(old);
        byValue.put(value, id);
        return value;
    }

    /** m_122965_: register, an entry added to the registry given. */
    public static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) {
        return registry.register(id, value);
    }

    /** m_7745_: get, null when absent. */
    @Nullable
    public T m_7745_(@Nullable ResourceLocation id) {
        return id == null ? null : byId.get(id);
    }

    /** m_7981_: getKey, null when the value is not registered. */
    @Nullable
    public ResourceLocation m_7981_(T value) {
        return byValue.get(value);
    }

    /** m_7804_: containsKey. */
    public boolean m_7804_(ResourceLocation id) {
        return byId.containsKey(id);
    }

    /** m_6566_: keySet. */
    public Set<ResourceLocation> m_6566_() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    public Set<Map.Entry<ResourceLocation, T>> entries() {
        return Collections.unmodifiableMap(byId).entrySet();
    }

    /** m_263177_: wrapAsHolder. */
    public Holder<T> m_263177_(T value) {
        return Holder.m_205709_(value);
    }

    @Override
    public java.util.Iterator<T> iterator() {
        return Collections.unmodifiableCollection(byId.values()).iterator();
    }
}
