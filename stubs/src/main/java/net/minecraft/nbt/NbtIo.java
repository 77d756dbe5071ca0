// Stand-in for the host's NBT reader and writer: the binary format, plain or gzip-compressed.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    /** Reads a gzip-compressed root compound (m_128939_: readCompressed). */
    public static CompoundTag m_128939_(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        return m_128934_(data, NbtAccounter.f_128917_);
    }

    /** Writes a root compound gzip-compressed (m_128947_: writeCompressed). */
    public static void m_128947_(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, data);
        // Closing finishes the gzip trailer; the caller's stream is closed with it, as the host does.
        data.close();
    }

    /** Reads an uncompressed root compound (m_128934_: read). */
    public static CompoundTag m_128934_(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        // A root of type end gives an empty compound here, whereas the host's read throws its
        // root-must-be-compound IOException for it.
        if (type == Tag.TAG_END) return new CompoundTag();
        in.readUTF();
        Tag root = readPayload(in, type, 0, accounter);
        if (root instanceof CompoundTag c) return c;
        throw new IOException("Root tag must be a named compound tag");
    }

    /** Writes an uncompressed root compound with an empty name. */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.m_6434_(out);
    }

    static Tag readPayload(DataInput in, byte type, int depth, NbtAccounter acc) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        switch (type) {
            // Only payload bytes are charged here, and lists and compounds charge nothing of their
            // own. The host's accounting also charges each tag's fixed overhead, so the same quota
            // admits more data here.
            case Tag.TAG_BYTE: acc.accountBytes(1); return new NumericTag(type, in.readByte());
            case Tag.TAG_SHORT: acc.accountBytes(2); return new NumericTag(type, in.readShort());
            case Tag.TAG_INT: acc.accountBytes(4); return new NumericTag(type, in.readInt());
            case Tag.TAG_LONG: acc.accountBytes(8); return new NumericTag(type, in.readLong());
            case Tag.TAG_FLOAT: acc.accountBytes(4); return new NumericTag(type, in.readFloat());
            case Tag.TAG_DOUBLE: acc.accountBytes(8); return new NumericTag(type, in.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] a = new byte[in.readInt()];
                acc.accountBytes(a.length);
                in.readFully(a);
                return new ArrayTag(type, a);
            }
            case Tag.TAG_STRING: {
                String s = in.readUTF();
                acc.accountBytes(2L * s.length());
                return StringTag.m_129297_(s);
            }
            case Tag.TAG_LIST: {
                byte elem = in.readByte();
                int n = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(readPayload(in, elem, depth + 1, acc));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String name = in.readUTF();
                    c.m_128365_(name, readPayload(in, t, depth + 1, acc));
                }
                return c;
            }
            case Tag.TAG_INT_ARRAY: {
                int[] a = new int[in.readInt()];
                acc.accountBytes(4L * a.length);
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new ArrayTag(type, a);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] a = new long[in.readInt()];
                acc.accountBytes(8L * a.length);
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new ArrayTag(type, a);
            }
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }
}
