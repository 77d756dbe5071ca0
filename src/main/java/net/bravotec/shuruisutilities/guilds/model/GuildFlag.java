package net.bravotec.shuruisutilities.guilds.model;

/** Territory switches a guild sets for its claimed land; all are off until set. */
public enum GuildFlag {
    PVP, MONSTERS, EXPLOSIONS, FIRESPREAD, MOBGRIEFING;

    public String id() {
        return name().toLowerCase();
    }

    public static GuildFlag fromString(String s) {
        for (GuildFlag f : values()) if (f.id().equalsIgnoreCase(s)) return f;
        return null;
    }
}
