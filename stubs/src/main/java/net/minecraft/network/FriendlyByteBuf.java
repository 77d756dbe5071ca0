// Stand-in for the host's packet buffer: the typed writes and reads mod packets encode themselves with.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.item.ItemStack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * A growable byte buffer with a write and a read position. Numbers are big-endian, strings and
 * byte arrays carry a var-int length, NBT is the binary tag format.
 */
public class FriendlyByteBuf {

    private static final int MAX_STRING = 32767;

    private byte[] data;
    private int writerIndex;
    private int readerIndex;

    public FriendlyByteBuf() {
        data = new byte[64];
    }

    /** A buffer holding the given bytes, ready to be read. */
    public FriendlyByteBuf(byte[] bytes) {
        data = bytes.clone();
        writerIndex = bytes.length;
    }

    /** A buffer holding the netty buffer's readable bytes, ready to be read. */
    public FriendlyByteBuf(ByteBuf source) {
        // Bytes are copied without moving the source's reader index, so the netty buffer is
        // neither consumed by reads nor given writes, unlike the host, which wraps it.
        this(ByteBufUtil.getBytes(source));
    }

    /** The bytes written so far. */
    public byte[] toByteArray() {
        return Arrays.copyOf(data, writerIndex);
    }

    private void ensure(int more) {
        if (writerIndex + more > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + more));
    }

    private byte next() {
        if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("Read past the end of the packet (" + writerIndex + " bytes)");
        return data[readerIndex++];
    }

    public FriendlyByteBuf writeByte(int b) {
        ensure(1);
        data[writerIndex++] = (byte) b;
        return this;
    }

    public byte readByte() {
        return next();
    }

    public FriendlyByteBuf writeBoolean(boolean b) {
        return writeByte(b ? 1 : 0);
    }

    public boolean readBoolean() {
        return next() != 0;
    }

    public FriendlyByteBuf writeInt(int v) {
        for (int shift = 24; shift >= 0; shift -= 8) writeByte(v >>> shift);
        return this;
    }

    public int readInt() {
        int v = 0;
        for (int i = 0; i < 4; i++) v = (v << 8) | (next() & 0xFF);
        return v;
    }

    public FriendlyByteBuf writeLong(long v) {
        writeInt((int) (v >>> 32));
        return writeInt((int) v);
    }

    public long readLong() {
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    public FriendlyByteBuf writeFloat(float v) {
        return writeInt(Float.floatToIntBits(v));
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public FriendlyByteBuf writeDouble(double v) {
        return writeLong(Double.doubleToLongBits(v));
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    /** Seven bits a byte, the high bit saying more follow; small numbers take one byte. */
    public FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) {
            writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        return writeByte(v);
    }

    public int readVarInt() {
        int v = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = next();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
        throw new IllegalStateException("VarInt too long");
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        ensure(bytes.length);
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
        return this;
    }

    public byte[] readByteArray() {
        int n = readVarInt();
        if (n < 0 || n > writerIndex - readerIndex) throw new IndexOutOfBoundsException("Byte array of " + n + " bytes past the end of the packet");
        byte[] out = Arrays.copyOfRange(data, readerIndex, readerIndex + n);
        readerIndex += n;
        return out;
    }

    public FriendlyByteBuf writeUtf(String s) {
        if (s.length() > MAX_STRING) throw new IllegalArgumentException("String too long for a packet (" + s.length() + " > " + MAX_STRING + ")");
        return writeByteArray(s.getBytes(StandardCharsets.UTF_8));
    }

    public String readUtf() {
        // No length limit is checked on reading here, and writeUtf counts only chars, while the
        // host enforces the limit on both and also on encoded bytes.
        return new String(readByteArray(), StandardCharsets.UTF_8);
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        return writeLong(id.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        return writeLong(pos.m_121878_());
    }

    public BlockPos readBlockPos() {
        return BlockPos.m_122022_(readLong());
    }

    /** A tag, or none: a leading boolean says whether one follows. */
    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        // The layout differs from the host's, which writes no boolean or length and marks null
        // with a single end-type byte; readNbt here also sets no size quota, unlike the host's.
        writeBoolean(tag != null);
        if (tag == null) return this;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            NbtIo.write(tag, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return writeByteArray(bytes.toByteArray());
    }

    public CompoundTag readNbt() {
        if (!readBoolean()) return null;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(readByteArray()))) {
            return NbtIo.m_128934_(in, NbtAccounter.f_128917_);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A stack as its saved tag; an empty stack reads back empty. */
    public FriendlyByteBuf writeItem(ItemStack stack) {
        // The host writes a presence flag, the registry id, the count and the tag, not the whole
        // saved compound.
        return writeNbt(stack.m_41739_(new CompoundTag()));
    }

    public ItemStack readItem() {
        CompoundTag tag = readNbt();
        return tag == null ? ItemStack.f_41583_ : ItemStack.m_41712_(tag);
    }
}
