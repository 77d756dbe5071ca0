// Stand-in for the host's direction-valued block state property.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

import java.util.Collection;
import java.util.List;

public class DirectionProperty extends Property<Direction> {
    private final List<Direction> values;

    /**
     * Unlike the host's, no check rejects two directions that share one name.
     */
    protected DirectionProperty(String name, Collection<Direction> values) {
        super(name);
        this.values = List.copyOf(values);
    }

    /** m_156003_: create with some directions. */
    public static DirectionProperty m_156003_(String name, Direction... values) {
        return new DirectionProperty(name, List.of(values));
    }

    @Override
    public Collection<Direction> m_6908_() {
        return values;
    }

    @Override
    public String m_6940_(Direction value) {
        return value.getName();
    }
}
