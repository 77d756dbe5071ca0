package net.bravotec.shuruisutilities.sparring;

import java.util.ArrayList;
import java.util.List;

/**
 * Spar settings, kept in sparring.json in the SU directory (written with these defaults when
 * missing). The chamber spar reads the same values.
 */
public class SparConfig {
    public boolean enabled = true;
    /** Seconds an invite waits for an answer. */
    public int inviteTimeoutSeconds = 60;
    public int cooldownSeconds = 60;
    /** A spar in which nobody lands a blow for this long ends. */
    public int idleTimeoutSeconds = 60;
    public int maxDurationSeconds = 600;
    public boolean blockHealingItems = true;
    public boolean blockAllFood = false;
    /** Item ids ("namespace:path") refused during a spar beside the senzu bean. */
    public List<String> extraBlockedHealingItemIds = new ArrayList<>();
    /** Below this weaker/stronger battle-power ratio a spar earns nothing. */
    public double minClosenessRatio = 0.5;
    public double closenessExponent = 2.0;
    public double tpPointsPerHealthBar = 2.0;
    public double tpPointsPerMinute = 1.0;
    public double perSparPointCap = 30.0;
    /** Scale the TP per point by the player's stat cost instead of the flat rate. */
    public boolean scaleByProgression = false;
    public double rewardBaseCoefficient = 0.5;
    public double rewardCostExponent = 1.0;
    public double flatTpPerPoint = 10.0;
    public double globalTpMultiplier = 1.0;
}
