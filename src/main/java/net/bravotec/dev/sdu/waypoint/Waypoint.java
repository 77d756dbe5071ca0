package net.bravotec.dev.sdu.waypoint;

/**
 * A point shown to a player on the map: where, its label, colour (ARGB), icon, and whether it is a
 * quest point (drawn with a beam and kept on the compass).
 */
public record Waypoint(String dim, double x, double y, double z, String label, int argb, WaypointMark mark, boolean quest) {

    /** The colour of quest points without their own. */
    private static final int QUEST_COLOR = 0xFFFFD700;

    public static Waypoint quest(String dim, double x, double y, double z, String label, WaypointMark mark, boolean quest) {
        return new Waypoint(dim, x, y, z, label, QUEST_COLOR, mark, quest);
    }
}
