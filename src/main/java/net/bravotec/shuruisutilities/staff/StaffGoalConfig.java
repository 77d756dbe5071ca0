/*
 * Holds the weekly hours goal for shift roles. load builds the "StaffGoal" section of a Forge
 * config spec and keeps a handle to each entry. bakeConfig then copies the current values into the
 * public static fields that other code reads, so load must run before bakeConfig. isExempt checks
 * a role against the configured exempt names.
 */
package net.bravotec.shuruisutilities.staff;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Weekly hours goal of the shift roles. Exempt roles are not judged; they receive the notices.
 */
public class StaffGoalConfig {
    public static boolean enabled;
    public static ZoneId zone = ZoneOffset.UTC;
    public static int goalHours;
    public static List<String> exemptRoles = new ArrayList<>();

    static ForgeConfigSpec.BooleanValue SUenabled;
    static ForgeConfigSpec.ConfigValue<String> SUzone;
    static ForgeConfigSpec.IntValue SUgoalHours;
    static ForgeConfigSpec.ConfigValue<List<? extends String>> SUexemptRoles;

    public static void load(ForgeConfigSpec.Builder BUILDER, boolean isReload) {
        BUILDER.push("StaffGoal");
        SUenabled = BUILDER.comment("Judge each shift-role member's clocked time against a weekly goal.").define("enabled", true);
        SUzone = BUILDER.comment("Time zone in which weeks start (Monday 00:00). Blank or invalid = UTC.").define("zone", "UTC");
        SUgoalHours = BUILDER.comment("Weekly goal in hours.").defineInRange("goalHours", 10, 0, 168);
        SUexemptRoles = BUILDER.comment("Roles that are not judged and receive the shortfall notices.").defineList("exemptRoles", List.of("admin"), o -> o instanceof String);
        BUILDER.pop();
    }

    public static void bakeConfig(boolean reload) {
        enabled = SUenabled.get();
        goalHours = SUgoalHours.get();
        // Copied into a new list, so the field does not hold the config's own list.
        exemptRoles = new ArrayList<>(SUexemptRoles.get());
        try {
            String z = SUzone.get();
            // A null or blank value means UTC. An unknown id makes ZoneId.of throw, which the
            // catch below turns into UTC plus a warning.
            zone = z == null || z.isBlank() ? ZoneOffset.UTC : ZoneId.of(z.trim());
        } catch (Exception e) {
            LoggingHandler.sulog.warn("[Staff] Invalid StaffGoal zone '{}', using UTC", SUzone.get());
            zone = ZoneOffset.UTC;
        }
    }

    /**
     * The long literal keeps the product in long arithmetic, so 10 hours gives 36,000,000 ms.
     */
    public static long goalMillis() { return goalHours * 3_600_000L; }

    public static boolean isExempt(StaffRole role) {
        if (role == null) return false;
        for (String r : exemptRoles) {
            // Names match loosely, so "srmod", "Senior Moderator" and "SENIOR_MODERATOR" all match
            // SENIOR_MODERATOR. A name that matches no role yields null and never equals a role
            // here.
            if (StaffRole.byLooseName(r) == role) return true;
        }
        return false;
    }
}
