package net.bravotec.shuruisutilities.regions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.shard.ShardRegions;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * The protection regions, keyed by lowercased name. Each region is a record of the typed JSON
 * store; every change is saved at once and published to the other shards.
 */
public class RegionManager {

    private final Map<String, Region> regions = new LinkedHashMap<>();

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public void load() {
        regions.clear();
        for (Region r : DataManager.getInstance().loadAll(Region.class).values())
            if (r != null && r.name != null) regions.put(key(r.name), r);
        LoggingHandler.sulog.info("[Regions] Loaded {} region(s).", regions.size());
    }

    /** Writes every region and publishes the change to the network. */
    public void save() {
        for (Map.Entry<String, Region> e : regions.entrySet()) DataManager.getInstance().save(e.getValue(), e.getKey());
        ShardRegions.onLocalSave();
    }

    public Collection<Region> all() {
        return new ArrayList<>(regions.values());
    }

    public boolean isEmpty() {
        return regions.isEmpty();
    }

    public List<String> getNames() {
        List<String> names = new ArrayList<>();
        for (Region r : regions.values()) names.add(r.name);
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    public Region get(String name) {
        return name == null ? null : regions.get(key(name));
    }

    public boolean exists(String name) {
        return get(name) != null;
    }

    public void put(Region r) {
        regions.put(key(r.name), r);
        save();
    }

    public void delete(String name) {
        if (regions.remove(key(name)) == null) return;
        DataManager.getInstance().delete(Region.class, key(name));
        save();
    }

    /** Renames a region; children that named the old name as parent follow it. */
    public boolean rename(String oldName, String newName) {
        Region r = regions.remove(key(oldName));
        if (r == null) return false;
        DataManager.getInstance().delete(Region.class, key(oldName));
        r.name = newName;
        regions.put(key(newName), r);
        for (Region c : regions.values()) if (c.parent != null && c.parent.equalsIgnoreCase(oldName)) c.parent = newName;
        save();
        return true;
    }

    /** The regions holding a point, highest priority first. */
    public List<Region> regionsAt(String dim, double x, double y, double z) {
        List<Region> out = new ArrayList<>();
        for (Region r : regions.values()) if (r.contains(dim, x, y, z)) out.add(r);
        out.sort(Comparator.comparingInt((Region r) -> r.priority).reversed());
        return out;
    }

    /** The first value a flag takes in a priority-ordered list of regions, parents included; null if unset. */
    public String flagFrom(List<Region> list, String key) {
        for (Region r : list) {
            String v = inheritedFlag(r, key);
            if (v != null) return v;
        }
        return null;
    }

    public String flagAt(String dim, double x, double y, double z, String key) {
        return flagFrom(regionsAt(dim, x, y, z), key);
    }

    /** The region's own value, else its parent's, up the chain (a loop in the chain ends the walk). */
    public String inheritedFlag(Region r, String key) {
        Set<String> seen = new HashSet<>();
        while (r != null && seen.add(key(r.name))) {
            String v = r.getFlag(key);
            if (v != null) return v;
            r = get(r.parent);
        }
        return null;
    }
}
