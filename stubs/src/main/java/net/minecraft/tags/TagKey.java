// Stand-in for the host's tag: a named set of registry entries (the stand-in's vanilla tags are fixed sets).
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

import java.util.Set;

public final class TagKey<T> {
    private final ResourceLocation location;
    private final Set<T> members;

    public TagKey(ResourceLocation location, Set<T> members) {
        this.location = location;
        this.members = members;
    }

    public boolean contains(T value) {
        return members.contains(value);
    }

    @Override
    public String toString() {
        return "TagKey[" + location + "]";
    }
}
