/*
 * Holds an integer block position with value equality, so equal positions work as map and set
 * keys; AreaBase builds its corners from these.
 */
package net.bravotec.shuruisutilities.commons.selections;

import java.util.Objects;

/** A block position. */
public class Point {

    protected int x;
    protected int y;
    protected int z;

    public Point(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Subclasses such as WorldPoint match too, and dimension is never compared, so equal
        // coordinates in different dimensions are equal.
        if (!(o instanceof Point p)) return false;
        return x == p.x && y == p.y && z == p.z;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares.
        return Objects.hash(x, y, z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
