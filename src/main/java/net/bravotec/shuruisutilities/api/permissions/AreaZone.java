package net.bravotec.shuruisutilities.api.permissions;

import net.bravotec.shuruisutilities.commons.selections.AreaBase;
import net.bravotec.shuruisutilities.commons.selections.AreaShape;
import net.bravotec.shuruisutilities.commons.selections.WorldPoint;

/**
 * A named part of a world with permissions of its own. Where areas overlap, the one with the
 * higher priority is asked first.
 */
public class AreaZone extends Zone {

    private final WorldZone worldZone;
    private final String name;
    private AreaBase area;
    private AreaShape shape = AreaShape.BOX;
    private int priority;

    /** Builds the area and adds it to its world. */
    public AreaZone(WorldZone worldZone, String name, AreaBase area, int id) {
        super(id);
        this.worldZone = worldZone;
        this.name = name;
        this.area = area;
        worldZone.addAreaZone(this);
    }

    public WorldZone getWorldZone() {
        return worldZone;
    }

    /** The name within its world. */
    public String getShortName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public AreaBase getArea() {
        return area;
    }

    public void setArea(AreaBase area) {
        this.area = area;
    }

    public AreaShape getShape() {
        return shape;
    }

    public void setShape(AreaShape shape) {
        this.shape = shape;
    }

    /** True when the point lies in this area's world and inside its shape. */
    public boolean contains(WorldPoint point) {
        return worldZone.getDimensionID().equals(point.getDimension()) && shape.contains(area, point);
    }
}
