package net.bravotec.shuruisutilities.tasks;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;

/** The three board periods. A period's stamp is the epoch day on which the current period began. */
public enum TaskPeriod {
    DAILY("daily"),
    WEEKLY("weekly"),
    MONTHLY("monthly");

    public final String key;

    TaskPeriod(String key) {
        this.key = key;
    }

    /** Same for every instant of one period; a slot rolled under another stamp has expired. */
    public long stamp(ZoneId zone) {
        LocalDate today = LocalDate.now(zone);
        return switch (this) {
            case DAILY -> today.toEpochDay();
            case WEEKLY -> today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toEpochDay();
            case MONTHLY -> today.withDayOfMonth(1).toEpochDay();
        };
    }

    /** Unknown or missing keys read as DAILY. */
    public static TaskPeriod byKey(String key) {
        for (TaskPeriod p : values()) if (p.key.equalsIgnoreCase(key == null ? "" : key.trim())) return p;
        return DAILY;
    }
}
