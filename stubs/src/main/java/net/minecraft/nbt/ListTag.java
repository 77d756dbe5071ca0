// Stand-in for the host's NBT list tag: tags of one type in order.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();
    private byte elementType = TAG_END;

    public ListTag() {
    }

    @Override
    public Tag get(int i) {
        return items.get(i);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Tag set(int i, Tag t) {
        checkType(t);
        return items.set(i, t);
    }

    @Override
    public void add(int i, Tag t) {
        checkType(t);
        items.add(i, t);
    }

    @Override
    public Tag remove(int i) {
        Tag t = items.remove(i);
        if (items.isEmpty()) elementType = TAG_END;
        return t;
    }

    /** A list holds one type only; the first element decides it. */
    private void checkType(Tag t) {
        if (elementType == TAG_END) elementType = t.m_7060_();
        else if (elementType != t.m_7060_()) {
            throw new UnsupportedOperationException("Trying to add tag of type " + t.m_7060_() + " to list of " + elementType);
        }
    }

    public byte getElementType() {
        return elementType;
    }

    /** The compound at i, or an empty one (m_128728_: getCompound). */
    public CompoundTag m_128728_(int i) {
        return i >= 0 && i < items.size() && items.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** The list at i, or an empty one (m_128744_: getList). */
    public ListTag m_128744_(int i) {
        return i >= 0 && i < items.size() && items.get(i) instanceof ListTag l ? l : new ListTag();
    }

    /** The int at i, or 0 (m_128763_: getInt). */
    public int m_128763_(int i) {
        return i >= 0 && i < items.size() && items.get(i) instanceof NumericTag n ? n.value().intValue() : 0;
    }

    /** The element at i as text, or "" (m_128778_: getString). */
    public String m_128778_(int i) {
        return i >= 0 && i < items.size() ? items.get(i).m_7916_() : "";
    }

    @Override
    public byte m_7060_() {
        return TAG_LIST;
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : items) copy.add(t.m_6426_());
        return copy;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeByte(items.isEmpty() ? TAG_END : elementType);
        out.writeInt(items.size());
        for (Tag t : items) t.m_6434_(out);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(items.get(i));
        }
        return sb.append(']').toString();
    }
}
