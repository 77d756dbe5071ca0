// Stand-in for the host's registry holder: a value, directly held or looked up.
package net.minecraft.core;

public interface Holder<T> {
    /** m_203334_: value. */
    T m_203334_();

    /** A holder of a value that is no registry entry (m_205709_: direct). */
    static <T> Holder<T> m_205709_(T value) {
        return new Direct<>(value);
    }

    /** A holder that carries its value. */
    record Direct<T>(T m_203334_) implements Holder<T> {
        @Override
        public String toString() {
            return String.valueOf(m_203334_);
        }
    }
}
