package net.bravotec.shuruisutilities.guilds.model;

/** Guild ranks, lowest first: the declaration order is the rank order. */
public enum GuildRole {
    RECRUIT, MEMBER, OFFICER, LEADER;

    /** True when this rank sits strictly above the other; every rank outranks no rank at all. */
    public boolean outranks(GuildRole other) {
        return other == null || ordinal() > other.ordinal();
    }

    public String display() {
        return name().charAt(0) + name().substring(1).toLowerCase();
    }

    /** The rank named case-insensitively, or null. */
    public static GuildRole fromString(String s) {
        for (GuildRole r : values()) if (r.name().equalsIgnoreCase(s)) return r;
        return null;
    }
}
