// Stand-in for the host's statistic: a stat type and a value of it.
package net.minecraft.stats;

public final class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    StatType<T> type() {
        return type;
    }

    T value() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // Equal by type and value, as this stub makes a new Stat per lookup; the host reuses one
        // per value.
        return o instanceof Stat<?> s && s.type == type && s.value.equals(value);
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + value.hashCode();
    }

    @Override
    public String toString() {
        return type + ":" + value;
    }
}
