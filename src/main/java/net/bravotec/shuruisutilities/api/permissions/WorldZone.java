package net.bravotec.shuruisutilities.api.permissions;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import net.minecraftforge.common.MinecraftForge;

/**
 * The permissions of one dimension, and its named areas.
 */
public class WorldZone extends Zone {

    private final String dimensionID;
    private final Map<String, AreaZone> areaZones = new TreeMap<>();

    public WorldZone(String dimensionID, int id) {
        super(id);
        this.dimensionID = dimensionID;
    }

    /** The dimension id, such as {@code minecraft:overworld}. */
    public String getDimensionID() {
        return dimensionID;
    }

    public Collection<AreaZone> getAreaZones() {
        return areaZones.values();
    }

    /** The area of that name, or null. */
    public AreaZone getAreaZone(String name) {
        return areaZones.get(name);
    }

    /** Called by the area's constructor, so an area always belongs to its world. */
    void addAreaZone(AreaZone area) {
        areaZones.put(area.getShortName(), area);
        MinecraftForge.EVENT_BUS.post(new PermissionEvent.Zone.Create(area));
    }

    /** Removes the area with its permissions; false when it was not in this world. */
    public boolean removeAreaZone(AreaZone area) {
        if (!areaZones.remove(area.getShortName(), area)) {
            return false;
        }
        MinecraftForge.EVENT_BUS.post(new PermissionEvent.Zone.Delete(area));
        return true;
    }
}
