// Stand-in for the host's block position, with its packed long form and a mutable variant.
package net.minecraft.core;

public class BlockPos extends Vec3i {
    /** The origin (f_121853_: ZERO). */
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    // The host's packing: 26 bits x, 26 bits z, 12 bits y.
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1;
    private static final long Y_MASK = (1L << Y_BITS) - 1;
    private static final int Z_SHIFT = Y_BITS;
    private static final int X_SHIFT = Y_BITS + XZ_BITS;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos(Vec3i v) {
        this(v.m_123341_(), v.m_123342_(), v.m_123343_());
    }

    /** The block containing a point (m_274561_: containing). */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** m_121878_: asLong. */
    public long m_121878_() {
        return asLong(x, y, z);
    }

    public static long asLong(int x, int y, int z) {
        return ((long) x & XZ_MASK) << X_SHIFT | ((long) y & Y_MASK) | ((long) z & XZ_MASK) << Z_SHIFT;
    }

    /** m_122022_: of(long). */
    public static BlockPos m_122022_(long packed) {
        int x = (int) (packed << (64 - X_SHIFT - XZ_BITS) >> (64 - XZ_BITS));
        int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        int z = (int) (packed << (64 - Z_SHIFT - XZ_BITS) >> (64 - XZ_BITS));
        return new BlockPos(x, y, z);
    }

    /** m_7918_: offset. */
    public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(x + dx, y + dy, z + dz);
    }

    /** m_121955_: offset by a vector. */
    public BlockPos m_121955_(Vec3i v) {
        return m_7918_(v.m_123341_(), v.m_123342_(), v.m_123343_());
    }

    /** m_121996_: subtract. */
    public BlockPos m_121996_(Vec3i v) {
        return m_7918_(-v.m_123341_(), -v.m_123342_(), -v.m_123343_());
    }

    /** m_121945_: relative, one step towards a direction. */
    public BlockPos m_121945_(Direction d) {
        return m_5484_(d, 1);
    }

    /** m_5484_: relative, n steps towards a direction. */
    public BlockPos m_5484_(Direction d, int n) {
        return m_7918_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n);
    }

    /** m_7494_: above. */
    public BlockPos m_7494_() {
        return m_6630_(1);
    }

    /** m_6630_: above by n. */
    public BlockPos m_6630_(int n) {
        return m_7918_(0, n, 0);
    }

    /** m_7495_: below. */
    public BlockPos m_7495_() {
        return m_6625_(1);
    }

    /** m_6625_: below by n. */
    public BlockPos m_6625_(int n) {
        return m_7918_(0, -n, 0);
    }

    /** m_7949_: immutable. */
    public BlockPos m_7949_() {
        return this;
    }

    /** m_122032_: mutable copy. */
    public MutableBlockPos m_122032_() {
        return new MutableBlockPos(x, y, z);
    }

    /** A position that can be moved in place, for scans. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        /** m_122178_: set. */
        public MutableBlockPos m_122178_(int nx, int ny, int nz) {
            x = nx;
            y = ny;
            z = nz;
            return this;
        }

        /** m_122184_: move by a delta. */
        public MutableBlockPos m_122184_(int dx, int dy, int dz) {
            return m_122178_(x + dx, y + dy, z + dz);
        }

        // Offsets of a mutable position give fresh immutable ones, so callers can keep them.
        @Override
        public BlockPos m_7918_(int dx, int dy, int dz) {
            return new BlockPos(x + dx, y + dy, z + dz);
        }

        @Override
        public BlockPos m_7949_() {
            return new BlockPos(x, y, z);
        }
    }
}
