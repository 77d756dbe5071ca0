// Stand-in for the host's NBT array tags (byte, int and long arrays) in one class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

final class ArrayTag implements Tag {
    private final byte type;
    private final Object array;

    ArrayTag(byte type, Object array) {
        this.type = type;
        this.array = array;
    }

    Object array() {
        return array;
    }

    @Override
    public byte m_7060_() {
        return type;
    }

    @Override
    public Tag m_6426_() {
        return switch (type) {
            case TAG_BYTE_ARRAY -> new ArrayTag(type, ((byte[]) array).clone());
            case TAG_INT_ARRAY -> new ArrayTag(type, ((int[]) array).clone());
            default -> new ArrayTag(type, ((long[]) array).clone());
        };
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        switch (type) {
            case TAG_BYTE_ARRAY -> {
                byte[] a = (byte[]) array;
                out.writeInt(a.length);
                out.write(a);
            }
            case TAG_INT_ARRAY -> {
                int[] a = (int[]) array;
                out.writeInt(a.length);
                for (int v : a) out.writeInt(v);
            }
            default -> {
                long[] a = (long[]) array;
                out.writeInt(a.length);
                for (long v : a) out.writeLong(v);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArrayTag t && t.type == type && Arrays.deepEquals(new Object[]{array}, new Object[]{t.array});
    }

    @Override
    public int hashCode() {
        // This gives 31 plus the array's Arrays.hashCode, whereas the host's array tags hash the
        // array alone.
        return Arrays.deepHashCode(new Object[]{array});
    }

    @Override
    public String toString() {
        // The text TagParser reads back: [B;1B,2B], [I;1,2], [L;1L,2L].
        String kind = type == TAG_BYTE_ARRAY ? "B" : type == TAG_INT_ARRAY ? "I" : "L";
        StringBuilder sb = new StringBuilder("[").append(kind).append(';');
        for (int i = 0; i < java.lang.reflect.Array.getLength(array); i++) {
            if (i > 0) sb.append(',');
            sb.append(java.lang.reflect.Array.get(array, i)).append(type == TAG_INT_ARRAY ? "" : kind);
        }
        return sb.append(']').toString();
    }
}
