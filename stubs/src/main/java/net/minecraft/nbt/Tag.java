// Stand-in for the host's NBT tag: one value of the binary NBT format with its type id.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    /** Any numeric type, for contains(key, type) checks. */
    int TAG_ANY_NUMERIC = 99;

    /** The type id (m_7060_: getId). */
    byte m_7060_();

    /** A deep copy (m_6426_: copy). */
    Tag m_6426_();

    /** Writes the payload (no type byte, no name) (m_6434_: write). */
    void m_6434_(DataOutput out) throws IOException;

    /** The value as text (m_7916_: getAsString). */
    default String m_7916_() {
        return toString();
    }
}
