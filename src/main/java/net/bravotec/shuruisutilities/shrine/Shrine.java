package net.bravotec.shuruisutilities.shrine;

/**
 * One shrine definition, keyed by name in ShrineManager and saved to shrines.json.
 */
public class Shrine {
    public String name;

    public enum Type {STAT, TP}

    public Type type = Type.STAT;
    /**
     * buffed stat; only used when type == STAT
     */
    public String statKey = "STR";
    /**
     * percent boost; for TP type it is the percent increase in training points
     */
    public double percent;
    public int durationSeconds;
    public int cooldownSeconds;
    /**
     * Optional formatted display identity. Empty/null falls back to {@link #name}.
     * The system key ({@link #name}) is what admins use; this is what players see.
     */
    public String displayName;

    /**
     * Leaves name null and displayName empty, so label() returns null until name is set.
     */
    public Shrine() {
        this.percent = ConfigShrine.defaultPercent;
        this.durationSeconds = ConfigShrine.defaultDuration;
        this.cooldownSeconds = ConfigShrine.defaultCooldown;
        this.displayName = "";
    }

    /**
     * Defaults are copied at construction, so later config changes do not alter existing shrines.
     */
    public Shrine(String name) {
        this.name = name;
        this.displayName = name;
        this.percent = ConfigShrine.defaultPercent;
        this.durationSeconds = ConfigShrine.defaultDuration;
        this.cooldownSeconds = ConfigShrine.defaultCooldown;
    }

    /**
     * The identity shown to players: the formatted display name, falling back to the system key.
     */
    public String label() {
        return displayName == null || displayName.isEmpty() ? name : displayName;
    }
}
