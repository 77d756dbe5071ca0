package net.bravotec.shuruisutilities.staff;

import java.util.Locale;

/**
 * The staff tiers, lowest first. Each tier is backed by the permission group of the same name:
 * shift roles receive it only while clocked in, the others always hold it.
 */
public enum StaffRole {
    HELPER("helper", "Helper", 1, true, false, false, false),
    MODERATOR("moderator", "Moderator", 2, true, false, false, false),
    SENIOR_MODERATOR("srmod", "Senior Moderator", 3, true, true, true, true),
    ADMIN("admin", "Admin", 4, false, true, true, true);

    private final String group;
    private final String display;
    private final int tier;
    private final boolean shift;
    private final boolean review;
    private final boolean assign;
    private final boolean seesBelow;

    StaffRole(String group, String display, int tier, boolean shift, boolean review, boolean assign,
              boolean seesBelow) {
        this.group = group;
        this.display = display;
        this.tier = tier;
        this.shift = shift;
        this.review = review;
        this.assign = assign;
        this.seesBelow = seesBelow;
    }

    /** The permission group this role grants. */
    public String group() { return group; }

    public String display() { return display; }

    public int tier() { return tier; }

    /** Shift roles clock in and out; their group is only held while on duty. */
    public boolean isShift() { return shift; }

    public boolean canReview() { return review; }

    public boolean canAssignTasks() { return assign; }

    public boolean seesTasksBelow() { return seesBelow; }

    /** Matches the group name, the enum name or the display name, ignoring case, spaces and dashes. */
    public static StaffRole byLooseName(String name) {
        if (name == null) return null;
        String needle = name.trim().toLowerCase(Locale.ROOT).replace(" ", "").replace("-", "").replace("_", "");
        if (needle.isEmpty()) return null;
        for (StaffRole r : values()) {
            if (r.group.equals(needle)
                    || r.name().toLowerCase(Locale.ROOT).replace("_", "").equals(needle)
                    || r.display.toLowerCase(Locale.ROOT).replace(" ", "").equals(needle)) {
                return r;
            }
        }
        return null;
    }
}
