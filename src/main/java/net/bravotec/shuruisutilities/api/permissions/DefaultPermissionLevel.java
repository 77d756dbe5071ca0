package net.bravotec.shuruisutilities.api.permissions;

/**
 * Who holds a registered permission node before any group or player says otherwise.
 */
public enum DefaultPermissionLevel {
    /** Every player. */
    ALL,
    /** Operators only. */
    OP,
    /** Nobody: an opt-in node that a group or player must be granted. */
    NONE
}
