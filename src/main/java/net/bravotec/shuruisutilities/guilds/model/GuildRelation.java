package net.bravotec.shuruisutilities.guilds.model;

/** What one guild has declared towards another. */
public enum GuildRelation {
    ALLY, ENEMY, TRUCE, NEUTRAL;

    public String display() {
        return name().charAt(0) + name().substring(1).toLowerCase();
    }
}
