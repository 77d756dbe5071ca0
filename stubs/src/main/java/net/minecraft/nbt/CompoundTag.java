// Stand-in for the host's NBT compound tag: named tags, with typed getters that answer a default when absent.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    /** Puts any tag (m_128365_: put). */
    public Tag m_128365_(String key, Tag value) {
        return tags.put(key, value);
    }

    /** m_128344_: putByte. */
    public void m_128344_(String key, byte v) {
        tags.put(key, new NumericTag(TAG_BYTE, v));
    }

    /** m_128405_: putInt. */
    public void m_128405_(String key, int v) {
        tags.put(key, new NumericTag(TAG_INT, v));
    }

    /** m_128356_: putLong. */
    public void m_128356_(String key, long v) {
        tags.put(key, new NumericTag(TAG_LONG, v));
    }

    /** m_128350_: putFloat. */
    public void m_128350_(String key, float v) {
        tags.put(key, new NumericTag(TAG_FLOAT, v));
    }

    /** m_128347_: putDouble. */
    public void m_128347_(String key, double v) {
        tags.put(key, new NumericTag(TAG_DOUBLE, v));
    }

    /** m_128359_: putString. */
    public void m_128359_(String key, String v) {
        tags.put(key, StringTag.m_129297_(v));
    }

    /** m_128379_: putBoolean (a byte 0 or 1). */
    public void m_128379_(String key, boolean v) {
        m_128344_(key, (byte) (v ? 1 : 0));
    }

    /** m_128388_: putLongArray. */
    public void m_128388_(String key, long[] v) {
        tags.put(key, new ArrayTag(TAG_LONG_ARRAY, v));
    }

    /** m_128385_: putIntArray. */
    public void m_128385_(String key, int[] v) {
        tags.put(key, new ArrayTag(TAG_INT_ARRAY, v));
    }

    /** m_128465_: getIntArray, empty when absent or of another type. */
    public int[] m_128465_(String key) {
        return tags.get(key) instanceof ArrayTag a && a.m_7060_() == TAG_INT_ARRAY ? (int[]) a.array() : new int[0];
    }

    /** m_128467_: getLongArray, empty when absent or of another type. */
    public long[] m_128467_(String key) {
        return tags.get(key) instanceof ArrayTag a && a.m_7060_() == TAG_LONG_ARRAY ? (long[]) a.array() : new long[0];
    }

    /** m_128382_: putByteArray. */
    public void m_128382_(String key, byte[] v) {
        tags.put(key, new ArrayTag(TAG_BYTE_ARRAY, v));
    }

    /** m_128362_: putUUID (four ints). */
    public void m_128362_(String key, UUID id) {
        long hi = id.getMostSignificantBits();
        long lo = id.getLeastSignificantBits();
        tags.put(key, new ArrayTag(TAG_INT_ARRAY, new int[]{(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo}));
    }

    /** m_128403_: hasUUID. */
    public boolean m_128403_(String key) {
        return tags.get(key) instanceof ArrayTag a && a.m_7060_() == TAG_INT_ARRAY && ((int[]) a.array()).length == 4;
    }

    /** m_128342_: getUUID. */
    public UUID m_128342_(String key) {
        if (!m_128403_(key)) throw new IllegalArgumentException("Expected UUID-Tag to be of type int array with 4 ints: " + key);
        int[] a = (int[]) ((ArrayTag) tags.get(key)).array();
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }

    /** m_128423_: get, or null. */
    public Tag m_128423_(String key) {
        return tags.get(key);
    }

    /** m_128441_: contains. */
    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    /** m_128425_: contains with the given type; 99 matches any number. */
    public boolean m_128425_(String key, int type) {
        Tag t = tags.get(key);
        if (t == null) return false;
        if (type == TAG_ANY_NUMERIC) return t instanceof NumericTag;
        return t.m_7060_() == type;
    }

    /** m_128431_: getAllKeys. */
    public Set<String> m_128431_() {
        return tags.keySet();
    }

    /** m_128440_: size. */
    public int m_128440_() {
        return tags.size();
    }

    /** m_128456_: isEmpty. */
    public boolean m_128456_() {
        return tags.isEmpty();
    }

    /** m_128473_: remove. */
    public void m_128473_(String key) {
        tags.remove(key);
    }

    private Number number(String key) {
        return tags.get(key) instanceof NumericTag n ? n.value() : 0;
    }

    /** m_128445_: getByte. */
    public byte m_128445_(String key) {
        return number(key).byteValue();
    }

    /** m_128451_: getInt. */
    public int m_128451_(String key) {
        return number(key).intValue();
    }

    /** m_128454_: getLong. */
    public long m_128454_(String key) {
        return number(key).longValue();
    }

    /** m_128457_: getFloat. */
    public float m_128457_(String key) {
        return number(key).floatValue();
    }

    /** m_128459_: getDouble. */
    public double m_128459_(String key) {
        return number(key).doubleValue();
    }

    /** m_128471_: getBoolean. */
    public boolean m_128471_(String key) {
        return m_128445_(key) != 0;
    }

    /** m_128461_: getString, "" when absent or not a string. */
    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag s ? s.m_7916_() : "";
    }

    /** m_128469_: getCompound, a new empty one when absent. */
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** m_128437_: getList of the given element type, empty when absent or of another type. */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == type)) return l;
        return new ListTag();
    }

    @Override
    public byte m_7060_() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        for (Map.Entry<String, Tag> e : tags.entrySet()) copy.tags.put(e.getKey(), e.getValue().m_6426_());
        return copy;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().m_7060_());
            out.writeUTF(e.getKey());
            e.getValue().m_6434_(out);
        }
        out.writeByte(TAG_END);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            // A key that is more than letters, digits and _-.+ (a namespaced one) is quoted, for TagParser.
            String key = e.getKey();
            sb.append(key.matches("[A-Za-z0-9._+-]+") ? key : StringTag.m_129297_(key).toString()).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
