// Stand-in for the host's kind of statistic.
package net.minecraft.stats;

public final class StatType<T> {
    private final String name;

    StatType(String name) {
        this.name = name;
    }

    /** m_12902_: get the stat for a value. */
    public Stat<T> m_12902_(T value) {
        return new Stat<>(this, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
