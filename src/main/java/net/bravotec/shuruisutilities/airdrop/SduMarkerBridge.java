package net.bravotec.shuruisutilities.airdrop;

import net.bravotec.dev.sdu.waypoint.GlobalMarkers;
import net.bravotec.dev.sdu.waypoint.WaypointMark;

/** Publishes the active airdrop into SDU's global-markers registry. */
final class SduMarkerBridge {

    /**
     * set and clear use the same id, so clear removes the marker that set published.
     */
    private static final String MARKER_ID = "su_airdrop";
    private static final int MARKER_COLOR = -1524710;

    private SduMarkerBridge() {}

    static void set(String dim, double x, double y, double z) {
        Sdu.set(dim, x, y, z);
    }

    static void clear() {
        Sdu.clear();
    }

    /** Holds the direct SDU references so they are only loaded when called. */
    private static final class Sdu {
        static void set(String dim, double x, double y, double z) {
            GlobalMarkers.set(MARKER_ID, dim, x, y, z,
                    "Airdrop", MARKER_COLOR, "", WaypointMark.AIRDROP);
        }

        static void clear() {
            GlobalMarkers.remove(MARKER_ID);
        }
    }
}
