package net.bravotec.shuruisutilities.regions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A protection region: one or more cuboids in one dimension, with a priority, an optional parent
 * whose flags it inherits, owners, members and flags. Stored as JSON, so its fields are its saved
 * form. {@code minX..maxZ} bound all of its areas.
 */
public class Region {

    public String name;
    public String dim;
    public int priority;
    public String parent;
    public List<String> owners = new ArrayList<>();
    public List<String> members = new ArrayList<>();
    public Map<String, String> flags = new HashMap<>();
    public int minX, minY, minZ, maxX, maxY, maxZ;
    /** Every cuboid of the region as {minX, minY, minZ, maxX, maxY, maxZ}. */
    public List<int[]> areas = new ArrayList<>();

    public Region(String name, String dim, int x1, int y1, int z1, int x2, int y2, int z2) {
        this.name = name;
        this.dim = dim;
        addArea(x1, y1, z1, x2, y2, z2);
    }

    /** Adds a cuboid (corners in any order) and grows the bounds to cover it. */
    public void addArea(int x1, int y1, int z1, int x2, int y2, int z2) {
        int[] a = {Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2), Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2)};
        if (areas().isEmpty()) {
            minX = a[0]; minY = a[1]; minZ = a[2]; maxX = a[3]; maxY = a[4]; maxZ = a[5];
        } else {
            minX = Math.min(minX, a[0]); minY = Math.min(minY, a[1]); minZ = Math.min(minZ, a[2]);
            maxX = Math.max(maxX, a[3]); maxY = Math.max(maxY, a[4]); maxZ = Math.max(maxZ, a[5]);
        }
        areas.add(a);
    }

    /** The areas; a record saved without them (older data) is the single box of its bounds. */
    private List<int[]> areas() {
        if (areas == null) areas = new ArrayList<>();
        return areas;
    }

    public int areaCount() {
        return Math.max(1, areas().size());
    }

    public String getFlag(String key) {
        return flags == null ? null : flags.get(key);
    }

    /** Owners count as members. */
    public boolean isMember(UUID id) {
        String u = id.toString();
        return (owners != null && owners.contains(u)) || (members != null && members.contains(u));
    }

    public boolean contains(String dim, double x, double y, double z) {
        if (!this.dim.equals(dim)) return false;
        int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
        if (bx < minX || bx > maxX || by < minY || by > maxY || bz < minZ || bz > maxZ) return false;
        if (areas().isEmpty()) return true;
        for (int[] a : areas)
            if (bx >= a[0] && bx <= a[3] && by >= a[1] && by <= a[4] && bz >= a[2] && bz <= a[5]) return true;
        return false;
    }

    /** Blocks claimed, summed over the areas. */
    public long volume() {
        if (areas().isEmpty()) return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        long v = 0;
        for (int[] a : areas) v += (long) (a[3] - a[0] + 1) * (a[4] - a[1] + 1) * (a[5] - a[2] + 1);
        return v;
    }
}
