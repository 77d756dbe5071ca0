package net.bravotec.shuruisutilities.staff;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.time.Instant;

/**
 * Week ids for the weekly goal: the epoch-day number of the week's Monday in the goal's zone, so
 * consecutive weeks are 7 apart and ids sort by time.
 */
public final class StaffWeek {
    private StaffWeek() {}

    public static long weekIdOf(long millis, ZoneId zone) {
        LocalDate day = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate();
        return day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toEpochDay();
    }

    /** Midnight at the start of the week's Monday in the zone. */
    public static long weekStartMillis(long weekId, ZoneId zone) {
        return LocalDate.ofEpochDay(weekId).atStartOfDay(zone).toInstant().toEpochMilli();
    }

    public static long previousWeek(long weekId) { return weekId - 7; }

    /** The date of the week's Monday, e.g. "2024-03-04". */
    public static String label(long weekId) { return LocalDate.ofEpochDay(weekId).toString(); }
}
