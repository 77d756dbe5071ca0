package net.bravotec.shuruisutilities.npcregion;

import java.util.ArrayList;
import java.util.List;

/**
 * An NPC spawn region: boxes in one dimension, the NPCs that spawn in them, the display info the
 * client shows, and the region's airdrop settings. Stored as JSON, so its fields are its saved form.
 */
public class NpcRegion {

    /** One cuboid of a region, corners sorted into min and max. */
    public static class Box {
        public int minX, minY, minZ, maxX, maxY, maxZ;

        public Box(int x1, int y1, int z1, int x2, int y2, int z2) {
            minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
            maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
        }

        public boolean contains(double x, double y, double z) {
            return x >= minX && x < maxX + 1 && y >= minY && y < maxY + 1 && z >= minZ && z < maxZ + 1;
        }

        public long volume() {
            return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        }
    }

    public String name;
    public String dim;
    public List<Box> boxes = new ArrayList<>();
    public List<NpcSpawnConfig> npcs = new ArrayList<>();

    public String title = "";
    public String description = "";
    public String difficulty = "";
    public boolean showTitle = true;
    public boolean showHud = true;
    public String color = "";

    public boolean airdropEnabled;
    public int airdropMinIntervalMinutes = 30;
    public int airdropMaxIntervalMinutes = 60;
    public boolean airdropAllowWater;
    public String airdropAnnouncement = "";
    public String airdropSound = "";
    public List<CustomDrop> crateLoot = new ArrayList<>();
    /** A guard that must be killed before the crate appears. */
    public boolean crateBossEnabled;
    public NpcSpawnConfig crateBoss;

    public NpcRegion(String name, String dim, int x1, int y1, int z1, int x2, int y2, int z2) {
        this.name = name;
        this.dim = dim;
        boxes.add(new Box(x1, y1, z1, x2, y2, z2));
    }

    /** The box the region is reached by: its first. */
    public Box primary() {
        return boxes.get(0);
    }

    public long volume() {
        long v = 0;
        for (Box b : boxes) v += b.volume();
        return v;
    }

    public boolean contains(String dim, double x, double y, double z) {
        if (!this.dim.equals(dim)) return false;
        for (Box b : boxes) if (b.contains(x, y, z)) return true;
        return false;
    }

    /** The title players see, else the name. */
    public String displayTitle() {
        return title != null && !title.isBlank() ? title : name;
    }

    /** The guard of a guarded crate, or null when none is set up. */
    public NpcSpawnConfig resolveCrateBoss() {
        return crateBoss != null && crateBoss.entityTypeId != null && !crateBoss.entityTypeId.isBlank() ? crateBoss : null;
    }

    /** Mends what a hand-edited or remote record may lack: no null lists or texts, ordered intervals. */
    public void sanitize() {
        if (boxes == null) boxes = new ArrayList<>();
        boxes.removeIf(b -> b == null);
        if (npcs == null) npcs = new ArrayList<>();
        npcs.removeIf(c -> c == null);
        if (crateLoot == null) crateLoot = new ArrayList<>();
        crateLoot.removeIf(d -> d == null || d.item == null || d.item.isBlank());
        if (title == null) title = "";
        if (description == null) description = "";
        if (difficulty == null) difficulty = "";
        if (color == null) color = "";
        if (airdropAnnouncement == null) airdropAnnouncement = "";
        if (airdropSound == null) airdropSound = "";
        airdropMinIntervalMinutes = Math.max(1, airdropMinIntervalMinutes);
        airdropMaxIntervalMinutes = Math.max(airdropMinIntervalMinutes, airdropMaxIntervalMinutes);
        for (NpcSpawnConfig c : npcs) c.sanitize();
        if (crateBoss != null) crateBoss.sanitize();
    }
}
