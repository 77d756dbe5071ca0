// Stand-in for the host's block-space shape: boxes combined by boolean operations, tested exactly.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

import java.util.List;
import java.util.TreeSet;

/**
 * Shapes here are trees of boxes joined by boolean operations and tested point by point, unlike
 * Minecraft, whose VoxelShape holds a discrete voxel grid and reads emptiness from its filled
 * cells.
 */
public abstract class VoxelShape {
    VoxelShape() {
    }

    /** Whether a point lies inside. */
    abstract boolean contains(double x, double y, double z);

    /** The boxes whose faces bound the shape. */
    abstract void collectBoxes(List<AABB> out);

    /** m_83281_: isEmpty. Tests one point in each cell of the grid that the boxes' faces cut space into. */
    public boolean m_83281_() {
        List<AABB> boxes = new java.util.ArrayList<>();
        collectBoxes(boxes);
        if (boxes.isEmpty()) return true;
        double[] xs = cuts(boxes, 0), ys = cuts(boxes, 1), zs = cuts(boxes, 2);
        for (int i = 0; i + 1 < xs.length; i++) {
            double cx = (xs[i] + xs[i + 1]) / 2;
            for (int j = 0; j + 1 < ys.length; j++) {
                double cy = (ys[j] + ys[j + 1]) / 2;
                for (int k = 0; k + 1 < zs.length; k++) {
                    if (contains(cx, cy, (zs[k] + zs[k + 1]) / 2)) return false;
                }
            }
        }
        return true;
    }

    private static double[] cuts(List<AABB> boxes, int axis) {
        TreeSet<Double> set = new TreeSet<>();
        for (AABB b : boxes) {
            set.add(axis == 0 ? b.f_82288_ : axis == 1 ? b.f_82289_ : b.f_82290_);
            set.add(axis == 0 ? b.f_82291_ : axis == 1 ? b.f_82292_ : b.f_82293_);
        }
        return set.stream().mapToDouble(Double::doubleValue).toArray();
    }

    static final class Box extends VoxelShape {
        private final AABB box;

        Box(AABB box) {
            this.box = box;
        }

        @Override
        boolean contains(double x, double y, double z) {
            return x > box.f_82288_ && x < box.f_82291_ && y > box.f_82289_ && y < box.f_82292_ && z > box.f_82290_ && z < box.f_82293_;
        }

        @Override
        void collectBoxes(List<AABB> out) {
            out.add(box);
        }
    }

    static final class Empty extends VoxelShape {
        @Override
        boolean contains(double x, double y, double z) {
            return false;
        }

        @Override
        void collectBoxes(List<AABB> out) {
            // Nothing bounds an empty shape.
        }
    }

    /**
     * Holds both operands and the operation and applies them at each tested point, where
     * Minecraft's join builds a new merged shape at once.
     */
    static final class Joined extends VoxelShape {
        private final VoxelShape first;
        private final VoxelShape second;
        private final BooleanOp op;

        Joined(VoxelShape first, VoxelShape second, BooleanOp op) {
            this.first = first;
            this.second = second;
            this.op = op;
        }

        @Override
        boolean contains(double x, double y, double z) {
            return op.m_82701_(first.contains(x, y, z), second.contains(x, y, z));
        }

        @Override
        void collectBoxes(List<AABB> out) {
            first.collectBoxes(out);
            second.collectBoxes(out);
        }
    }
}
