// Stand-in for the host's boolean operations on shapes.
package net.minecraft.world.phys.shapes;

@FunctionalInterface
public interface BooleanOp {
    /** f_82683_: ONLY_SECOND, in the second shape and not the first. */
    BooleanOp f_82683_ = (a, b) -> !a && b;
    /** f_82685_: ONLY_FIRST, in the first shape and not the second. */
    BooleanOp f_82685_ = (a, b) -> a && !b;
    /** f_82695_: OR. */
    BooleanOp f_82695_ = (a, b) -> a || b;

    /** m_82701_: apply. */
    boolean m_82701_(boolean first, boolean second);
}
