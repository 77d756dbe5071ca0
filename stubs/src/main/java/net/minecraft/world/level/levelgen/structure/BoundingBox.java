// Stand-in for the host's integer box of blocks, both corners inclusive.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.Vec3i;

public class BoundingBox {
    private int minX;
    private int minY;
    private int minZ;
    private int maxX;
    private int maxY;
    private int maxZ;

    public BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // Inverted corners are swapped silently here; the host's box swaps them too but also logs
        // an error.
        this.minX = Math.min(minX, maxX);
        this.minY = Math.min(minY, maxY);
        this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX);
        this.maxY = Math.max(minY, maxY);
        this.maxZ = Math.max(minZ, maxZ);
    }

    /** m_162395_: minX. */
    public int m_162395_() {
        return minX;
    }

    /** m_162396_: minY. */
    public int m_162396_() {
        return minY;
    }

    /** m_162398_: minZ. */
    public int m_162398_() {
        return minZ;
    }

    /** m_162399_: maxX. */
    public int m_162399_() {
        return maxX;
    }

    /** m_162400_: maxY. */
    public int m_162400_() {
        return maxY;
    }

    /** m_162401_: maxZ. */
    public int m_162401_() {
        return maxZ;
    }

    /** m_71056_: getXSpan. */
    public int m_71056_() {
        return maxX - minX + 1;
    }

    /** m_71057_: getYSpan. */
    public int m_71057_() {
        return maxY - minY + 1;
    }

    /** m_71058_: getZSpan. */
    public int m_71058_() {
        return maxZ - minZ + 1;
    }

    /** m_71051_: isInside. */
    public boolean m_71051_(Vec3i p) {
        return p.m_123341_() >= minX && p.m_123341_() <= maxX && p.m_123342_() >= minY && p.m_123342_() <= maxY
                && p.m_123343_() >= minZ && p.m_123343_() <= maxZ;
    }

    /** m_71045_: moved, a new box. */
    public BoundingBox m_71045_(int dx, int dy, int dz) {
        return new BoundingBox(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    /** m_162367_: move in place. */
    public BoundingBox m_162367_(int dx, int dy, int dz) {
        minX += dx;
        minY += dy;
        minZ += dz;
        maxX += dx;
        maxY += dy;
        maxZ += dz;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BoundingBox b && b.minX == minX && b.minY == minY && b.minZ == minZ && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString() {
        return "BoundingBox[" + minX + ", " + minY + ", " + minZ + " -> " + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
