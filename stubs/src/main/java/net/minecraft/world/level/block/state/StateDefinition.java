// Stand-in for the host's list of a block's state properties.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.state.properties.Property;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.LinkedHashMap;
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

}
