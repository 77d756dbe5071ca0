package net.bravotec.shuruisutilities.space;

/** The generated planets: each cell of the surface dimension, its name made from its id. */
public final class GeneratedPlanets {

    private static final String[] START = {"Ka", "Ve", "Na", "Zo", "Ya", "Fri", "Ar", "Ti", "Su", "Me"};
    private static final String[] MIDDLE = {"ra", "ge", "mek", "lu", "do", "sha", "ri", "no", "ba", "xi"};
    private static final String[] END = {"", "a", "on", "is", "us", "ar", "ia", "os", "ek", "um"};

    private GeneratedPlanets() {}

    /** A planet's name: three syllables picked by its id, the same every time. */
    public static String nameFor(String planetId) {
        if (planetId == null) return "";
        int h = planetId.hashCode() & 0x7fffffff;
        return START[h % 10] + MIDDLE[h / 10 % 10] + END[h / 100 % 10];
    }

    /** Any generated planet can be destroyed; the inhabited worlds cannot. */
    public static boolean isDestructible(String planetId) {
        return SurfaceDimension.cell(planetId) != null && !InhabitedPlanets.isInhabited(planetId);
    }
}
