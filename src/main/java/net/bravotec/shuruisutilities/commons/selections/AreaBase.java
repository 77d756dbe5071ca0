package net.bravotec.shuruisutilities.commons.selections;

/** A box between two corners, its low corner holding the smallest of each axis; stored as JSON with the zone it bounds. */
public class AreaBase {

    protected Point low;
    protected Point high;

    /** The box between two corners given in any order. */
    public AreaBase(Point a, Point b) {
        low = new Point(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
        high = new Point(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }

    public Point getLowPoint() {
        return low;
    }

    public Point getHighPoint() {
        return high;
    }

    /** Whether the block lies in the box, its faces included. */
    public boolean contains(Point p) {
        return p.getX() >= low.getX() && p.getX() <= high.getX()
                && p.getY() >= low.getY() && p.getY() <= high.getY()
                && p.getZ() >= low.getZ() && p.getZ() <= high.getZ();
    }
}
