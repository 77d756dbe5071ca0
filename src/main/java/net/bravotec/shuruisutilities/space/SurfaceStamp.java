package net.bravotec.shuruisutilities.space;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Where a party lands on a planet's surface. */
public final class SurfaceStamp {

    private SurfaceStamp() {}

    /**
     * Loads the planet's centre chunk and gives the landing point on its surface: the cell centre,
     * standing on the sky-exposed ground (sea level over a column without ground).
     */
    public static Vec3 ensureAndLandingPos(MinecraftServer server, ServerLevel level, String planetId) {
        Vec3 centre = SurfaceDimension.cellCentre(planetId);
        int x = (int) Math.floor(centre.f_82479_), z = (int) Math.floor(centre.f_82481_);
        level.m_6325_(x >> 4, z >> 4);
        BlockPos ground = SurfaceSnap.skyExposedSurface(level, x, z);
        return new Vec3(x + 0.5, ground == null ? centre.f_82480_ : ground.m_123342_(), z + 0.5);
    }
}
