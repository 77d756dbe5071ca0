// Stand-in for the host's chunk position (16x16 column) and its packed long form.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    /** x (f_45578_) and z (f_45579_) in chunks. */
    public final int f_45578_;
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    public ChunkPos(BlockPos p) {
        this(p.m_123341_() >> 4, p.m_123343_() >> 4);
    }

    public ChunkPos(long packed) {
        this(m_45592_(packed), m_45602_(packed));
    }

    /** m_45588_: toLong. */
    public long m_45588_() {
        return m_45589_(f_45578_, f_45579_);
    }

    /** m_45589_: asLong, x in the low half, z in the high half. */
    public static long m_45589_(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    /** The packed chunk holding a block (m_151388_: asLong). */
    public static long m_151388_(BlockPos p) {
        return m_45589_(p.m_123341_() >> 4, p.m_123343_() >> 4);
    }

    /** m_45592_: getX of a packed chunk. */
    public static int m_45592_(long packed) {
        return (int) packed;
    }

    /** m_45602_: getZ of a packed chunk. */
    public static int m_45602_(long packed) {
        return (int) (packed >>> 32);
    }

    /** m_45604_: getMinBlockX. */
    public int m_45604_() {
        return f_45578_ << 4;
    }

    /** m_45605_: getMinBlockZ. */
    public int m_45605_() {
        return f_45579_ << 4;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkPos c && c.f_45578_ == f_45578_ && c.f_45579_ == f_45579_;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(m_45588_());
    }

    @Override
    public String toString() {
        return "[" + f_45578_ + ", " + f_45579_ + "]";
    }
}
