package net.bravotec.shuruisutilities.space;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.data.v2.DataManager;

/**
 * Which guild owns which generated planet, which planets are destroyed, and the size each planet's
 * surface was stamped at, from {@code <SU folder>/Space/planet_claims.json}. The file is read again
 * whenever it changes, so an edit takes effect on a running server.
 */
public final class GeneratedPlanetClaims {

    /** The file's form. */
    static class Data {
        /** Planet id to owning guild id. */
        Map<String, String> owners = new LinkedHashMap<>();
        Set<String> destroyed = new LinkedHashSet<>();
        /** Planet id to stamped surface width, where it differs from the default. */
        Map<String, Integer> stampedSizes = new LinkedHashMap<>();
    }

    private static GeneratedPlanetClaims current;

    private final Data data;
    private final long readAt;

    private GeneratedPlanetClaims(Data data, long readAt) {
        this.data = data;
        this.readAt = readAt;
    }

    private static File file() {
        return new File(new File(ShuruisUtilities.getSUDirectory(), "Space"), "planet_claims.json");
    }

    public static synchronized GeneratedPlanetClaims get(MinecraftServer server) {
        File file = file();
        long modified = file.lastModified();
        if (current == null || current.readAt != modified) {
            Data read = DataManager.load(Data.class, file);
            current = new GeneratedPlanetClaims(read == null ? new Data() : read, modified);
        }
        return current;
    }

    /** The planet a guild owns, or null. */
    public String claimedByGuild(String guildId) {
        if (guildId == null) return null;
        for (Map.Entry<String, String> e : data.owners.entrySet()) {
            if (guildId.equals(e.getValue())) return e.getKey();
        }
        return null;
    }

    /** The guild owning a planet, or null. */
    public String owner(String planetId) {
        return data.owners.get(planetId);
    }

    public boolean isDestroyed(String planetId) {
        return data.destroyed.contains(planetId);
    }

    /** The width of the planet's stamped surface in blocks. */
    public static int stampedSizeForId(MinecraftServer server, String planetId) {
        Integer size = get(server).data.stampedSizes.get(planetId);
        return size != null && size > 0 ? size : PlanetSpawnModule.settings().planetSize;
    }
}
