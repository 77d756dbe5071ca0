package net.bravotec.shuruisutilities.space;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The planet surface dimension: one level cut into square cells, one generated planet a cell. A
 * planet id names its cell, "gx_gz".
 */
public final class SurfaceDimension {

    public static final ResourceKey<Level> KEY =
            ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dmz_ragnarok", "planet_surface"));

    /** Width of a cell in blocks; planets sit in the middle, well apart. */
    static final int CELL = 2048;

    private SurfaceDimension() {}

    /** The surface level, or null when this server does not have it. */
    public static ServerLevel level(MinecraftServer server) {
        return server == null ? null : server.m_129880_(KEY);
    }

    public static boolean isSurface(Level level) {
        return level != null && KEY.equals(level.m_46472_());
    }

    /** The cell of a planet id, or null when the id names none. */
    static int[] cell(String planetId) {
        if (planetId == null) return null;
        String[] parts = planetId.split("_");
        if (parts.length != 2) return null;
        try {
            return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The centre of a planet's cell at sea level; the origin for an id that names no cell. */
    public static Vec3 cellCentre(String planetId) {
        int[] c = cell(planetId);
        if (c == null) return Vec3.f_82478_;
        return new Vec3(c[0] * (double) CELL + CELL / 2.0, 63, c[1] * (double) CELL + CELL / 2.0);
    }
}
