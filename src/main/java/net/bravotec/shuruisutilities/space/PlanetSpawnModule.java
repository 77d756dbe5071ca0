package net.bravotec.shuruisutilities.space;

import java.io.File;

import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.data.v2.DataManager;

/** Settings of the generated planets, in {@code <SU folder>/Space/planets.json} (written with defaults). */
public final class PlanetSpawnModule {

    /** The settings file's form. */
    static class Settings {
        /** How long a won raid's destruction spoils last; 0 or less = for good. */
        int guildRaidSpoilsSeconds = 3600;
        /** Width of the square a planet's surface is stamped over, in blocks. */
        int planetSize = 256;
    }

    private static Settings settings;

    private PlanetSpawnModule() {}

    static synchronized Settings settings() {
        if (settings == null) {
            File file = new File(new File(ShuruisUtilities.getSUDirectory(), "Space"), "planets.json");
            settings = DataManager.load(Settings.class, file);
            if (settings == null) {
                settings = new Settings();
                DataManager.save(settings, file);
            }
        }
        return settings;
    }

    public static int guildRaidSpoilsSeconds() {
        return settings().guildRaidSpoilsSeconds;
    }
}
