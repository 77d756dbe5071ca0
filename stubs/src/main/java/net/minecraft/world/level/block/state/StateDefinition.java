// Stand-in for the host's list of a block's state properties.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.state.properties.Property;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StateDefinition {
    private final Map<String, Property<?>> properties = new LinkedHashMap<>();

    public StateDefinition(Collection<Property<?>> props) {
        for (Property<?> p : props) properties.put(p.m_61708_(), p);
    }

    /** m_61081_: getProperty by name, null when the block has none of that name. */
    @Nullable
    public Property<?> m_61081_(String name) {
        return properties.get(name);
    }

    /** The values of the first state: each property at its first possible value. */
    public Map<Property<?>, Comparable<?>> firstValues() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : properties.values()) values.put(p, p.m_6908_().iterator().next());
        return values;
    }

    /** Collects the properties a block's states have, as the block adds them. */
    public static class Builder<O, S> {
        private final List<Property<?>> properties = new ArrayList<>();

        /** m_61104_: add. */
        public Builder<O, S> m_61104_(Property<?>... props) {
            properties.addAll(Arrays.asList(props));
            return this;
        }

        /** The definition of the states these properties make. */
        public StateDefinition build() {
            return new StateDefinition(properties);
        }
    }
}
