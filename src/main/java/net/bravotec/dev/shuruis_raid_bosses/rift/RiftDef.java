package net.bravotec.dev.shuruis_raid_bosses.rift;

import java.util.ArrayList;
import java.util.List;

import net.bravotec.dev.shuruis_raid_bosses.raid.RaidBossDef;
import net.minecraft.util.RandomSource;

/**
 * One Rift: which raid its tears open, how often and for how long they stand, where they may
 * appear and what the server is told. Saved as JSON by {@link RiftDefs}.
 */
public final class RiftDef {

    public String id;
    public String name;
    /** Shown over the tear; blank falls back to the name. */
    public String tearLabel = "";
    /** The raid fought behind the tear, unless it has its own {@link #encounter}; may be blank. */
    public String raidId = "";
    public RaidBossDef encounter;
    public boolean enabled = true;
    public int minSpawnMinutes = 30;
    public int maxSpawnMinutes = 60;
    public int tearLifetimeSeconds = 300;
    /** Which dungeon dimension hosts the fight. */
    public String arenaTheme = "overworld";
    /** NPC region names the tear may open in; empty means any. */
    public List<String> regions = new ArrayList<>();
    public String msgOpened = "&5A Dimensional Tear has opened in {region}: &d{name}";
    public String msgVictory = "&a{player} has sealed {name}!";
    public String msgFailed = "&c{player} was driven out of {name}.";

    public RiftDef(String id) {
        this.id = id;
    }

    /** The tear's label, else the name, else the id. */
    public String label() {
        if (tearLabel != null && !tearLabel.isBlank()) return tearLabel;
        if (name != null && !name.isBlank()) return name;
        return id;
    }

    public boolean allowsRegion(String region) {
        if (regions.isEmpty()) return true;
        for (String r : regions) if (r != null && r.equalsIgnoreCase(region)) return true;
        return false;
    }

    /** A random interval between the minimum and maximum minutes, in ticks. */
    public long rollIntervalTicks(RandomSource random) {
        int min = Math.max(1, minSpawnMinutes);
        int max = Math.max(min, maxSpawnMinutes);
        return (min + random.m_188503_(max - min + 1)) * 1200L;
    }
}
