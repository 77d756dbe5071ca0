package net.bravotec.dev.sdu.waypoint;

/** The icon a waypoint shows on the map and the compass. */
public enum WaypointMark {
    EVENT,
    AIRDROP
}
