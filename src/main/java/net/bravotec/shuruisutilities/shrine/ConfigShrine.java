/*
 * Declares the shrine settings on a Forge config builder and copies their checked values into
 * public static fields that the rest of the shrine code reads. load must run against the builder
 * first so that the spec handles exist; bakeConfig then reads each handle and overwrites the
 * fields. Shrine's constructors take their percent, duration and cooldown from the baked defaults,
 * and isStatAllowed checks stat keys against both DmzBridge and the baked list.
 */
package net.bravotec.shuruisutilities.shrine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.bravotec.shuruisutilities.compat.DmzBridge;

public class ConfigShrine {
   private static final String category = "Shrine";
   public static double defaultPercent;
   public static int defaultDuration;
   public static int defaultCooldown;
   /**
    * Starts empty, so isStatAllowed rejects every key until bakeConfig has run.
    */
   public static List<String> allowedStats = new ArrayList<>();
   public static double maxPercent;
   public static double tpBoostMaxPercent;
   public static int tpBoostMaxDuration;
   static ForgeConfigSpec.DoubleValue SUdefaultPercent;
   static ForgeConfigSpec.IntValue SUdefaultDuration;
   static ForgeConfigSpec.IntValue SUdefaultCooldown;
   static ForgeConfigSpec.ConfigValue<List<? extends String>> SUallowedStats;
   static ForgeConfigSpec.DoubleValue SUmaxPercent;
   static ForgeConfigSpec.DoubleValue SUtpBoostMaxPercent;
   static ForgeConfigSpec.IntValue SUtpBoostMaxDuration;

   public static void load(ForgeConfigSpec.Builder BUILDER, boolean isReload) {
      // Each push is paired with a pop so the builder's path ends where the caller left it, and
      // the tpboost caps go into their own sibling section.
      BUILDER.push("Shrine");
      // defineInRange keeps values inside the given bounds, so percent stays between 0 and 100000
      // and the default duration is at least one second.
      SUdefaultPercent = BUILDER.comment("Default percent boost a new shrine grants (e.g. 25.0 = +25%).").defineInRange("defaultPercent", 25.0D, 0.0D, 100000.0D);
      SUdefaultDuration = BUILDER.comment("Default buff duration, in seconds, a new shrine grants.").defineInRange("defaultDuration", 300, 1, Integer.MAX_VALUE);
      SUdefaultCooldown = BUILDER.comment("Default per-player per-shrine cooldown, in seconds.").defineInRange("defaultCooldown", 3600, 0, Integer.MAX_VALUE);
      SUallowedStats = BUILDER.comment("Stat keys a STAT shrine may buff. Valid: STR, SKP, RES, STM, VIT, PWR, ENE.").defineList("allowedStats", Arrays.asList("STR", "SKP", "RES", "STM", "VIT", "PWR", "ENE"), o -> o instanceof String);
      SUmaxPercent = BUILDER.comment("Hard cap on any shrine's percent boost.").defineInRange("maxPercent", 500.0D, 0.0D, 100000.0D);
      BUILDER.pop();

      BUILDER.comment("Caps for the /tpboost command. 0 = uncapped.").push("Shrine_TpBoost");
      SUtpBoostMaxPercent = BUILDER.comment("Maximum percent /tpboost may set. 0 = uncapped.").defineInRange("tpBoostMaxPercent", 1000.0D, 0.0D, 100000.0D);
      SUtpBoostMaxDuration = BUILDER.comment("Maximum duration (seconds) /tpboost may set. 0 = uncapped.").defineInRange("tpBoostMaxDuration", 86400, 0, Integer.MAX_VALUE);
      BUILDER.pop();
   }

   public static void bakeConfig(boolean reload) {
      defaultPercent = SUdefaultPercent.get();
      defaultDuration = SUdefaultDuration.get();
      defaultCooldown = SUdefaultCooldown.get();
      // Copied into a new ArrayList, so later changes to this field don't touch the list held by
      // the spec, and each bake replaces the whole list.
      allowedStats = new ArrayList<>(SUallowedStats.get());
      maxPercent = SUmaxPercent.get();
      tpBoostMaxPercent = SUtpBoostMaxPercent.get();
      tpBoostMaxDuration = SUtpBoostMaxDuration.get();
   }

   public static boolean isStatAllowed(String stat) {
      // Both checks must pass. A listed key that DmzBridge rejects is refused, and so is a valid
      // key left out of the list. contains is case-sensitive, so "str" fails against "STR".
      return DmzStat(stat) && allowedStats.contains(stat);
   }

   private static boolean DmzStat(String stat) {
      return DmzBridge.isValidStat(stat);
   }
}
