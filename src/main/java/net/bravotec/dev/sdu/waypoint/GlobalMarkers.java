package net.bravotec.dev.sdu.waypoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Markers every player sees, by id; setting an id again moves it. */
public final class GlobalMarkers {
    private GlobalMarkers() {}

    private static final Map<String, Waypoint> MARKERS = new ConcurrentHashMap<>();

    /** {@code quest} is the text of the marker's quest line; a non-blank one makes it a quest point. */
    public static void set(String id, String dim, double x, double y, double z, String label, int argb, String quest, WaypointMark mark) {
        MARKERS.put(id, new Waypoint(dim, x, y, z, label, argb, mark, quest != null && !quest.isBlank()));
    }

    public static void remove(String id) {
        MARKERS.remove(id);
    }

    static List<Waypoint> all() {
        return new ArrayList<>(MARKERS.values());
    }
}
