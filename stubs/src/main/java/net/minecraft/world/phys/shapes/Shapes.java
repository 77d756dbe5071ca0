// Stand-in for the host's shape factory and boolean joins.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape.Empty();
    private static final VoxelShape BLOCK = new VoxelShape.Box(new AABB(0, 0, 0, 1, 1, 1));

    private Shapes() {
    }

    /** m_83040_: empty. */
    public static VoxelShape m_83040_() {
        return EMPTY;
    }

    /** m_83144_: block, the unit cube. */
    public static VoxelShape m_83144_() {
        return BLOCK;
    }

    /** m_83064_: create from a box. */
    public static VoxelShape m_83064_(AABB box) {
        return new VoxelShape.Box(box);
    }

    /** m_83113_: join. */
    public static VoxelShape m_83113_(VoxelShape a, VoxelShape b, BooleanOp op) {
        return new VoxelShape.Joined(a, b, op);
    }

    /** m_83148_: joinUnoptimized. */
    public static VoxelShape m_83148_(VoxelShape a, VoxelShape b, BooleanOp op) {
        return new VoxelShape.Joined(a, b, op);
    }

    /** m_83157_: joinIsNotEmpty. */
    public static boolean m_83157_(VoxelShape a, VoxelShape b, BooleanOp op) {
        return !m_83113_(a, b, op).m_83281_();
    }
}
