// Stand-in for the host's block state property: a name and its possible values, parsed from text.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    protected Property(String name) {
        this.name = name;
    }

    /** m_61708_: getName. */
    public String m_61708_() {
        return name;
    }

    /** m_6908_: getPossibleValues. */
    public abstract Collection<T> m_6908_();

    /** m_6940_: getName of a value. */
    public abstract String m_6940_(T value);

    /** m_6215_: getValue, the value written as text, empty when it is not one. */
    public Optional<T> m_6215_(String text) {
        for (T v : m_6908_()) if (m_6940_(v).equals(text)) return Optional.of(v);
        return Optional.empty();
    }

    @Override
    public String toString() {
        return name;
    }
}
