package net.bravotec.shuruisutilities.commons.selections;

/** The two corners a player has picked, in one dimension. Either corner is null until picked. */
public class Selection {

    private final String dimension;
    private final Point start;
    private final Point end;

    public Selection(String dimension, Point start, Point end) {
        this.dimension = dimension;
        this.start = start;
        this.end = end;
    }

    public Point getStart() {
        return start;
    }

    public Point getEnd() {
        return end;
    }

    /** Whether both corners are picked. */
    public boolean isValid() {
        return start != null && end != null;
    }

    public String getDimension() {
        return dimension;
    }
}
