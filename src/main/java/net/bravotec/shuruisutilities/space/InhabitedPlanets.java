package net.bravotec.shuruisutilities.space;

import java.util.Set;

/**
 * Territories flagged as <b>inhabited</b>.
 *
 * <p>Static/hard-coded for now — add planet dimensions here if needed.
 */
public final class InhabitedPlanets {

    private InhabitedPlanets() {}

    /** Hard-coded inhabited dimension ids. */
    private static final Set<String> INHABITED = Set.of(
            "dmz_ragnarok:planet_vegeta"
    );

    /**
     * Whether {@code planetId} is one of the hard-coded inhabited dimensions.
     */
    public static boolean isInhabited(String planetId) {
        // The null check is needed because contains(null) on a Set.of set throws
        // NullPointerException; null is simply not inhabited.
        return planetId != null && INHABITED.contains(planetId);
    }

    /**
     * Inhabited planets are treated as neutral.
     */
    public static boolean isNeutral(String planetId) {
        // Neutral has no rule of its own: exactly the inhabited set.
        return isInhabited(planetId);
    }
}
