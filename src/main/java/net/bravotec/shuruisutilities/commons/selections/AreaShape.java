package net.bravotec.shuruisutilities.commons.selections;

/** How an area fills its box; stored with the area. */
public enum AreaShape {

    /** The whole box. */
    BOX {
        @Override
        public boolean contains(AreaBase area, Point p) {
            return area.contains(p);
        }
    };

    /** Whether the block lies in this shape drawn in the area's box. */
    public abstract boolean contains(AreaBase area, Point p);
}
