package net.bravotec.dev.shuruis_raid_bosses.region;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * A box in one dimension, optionally clipped to an upright cylinder. Kept as plain fields so a raid
 * definition that holds one saves as JSON.
 */
public final class Region {

    public String dim;
    public int minX, minY, minZ, maxX, maxY, maxZ;
    /** Cylinder axis and radius; a radius of 0 means the plain box. */
    public double cylX, cylZ;
    public int cylRadius;

    public Region(ResourceKey<Level> dimension, BlockPos a, BlockPos b) {
        this.dim = dimension.m_135782_().toString();
        this.minX = Math.min(a.m_123341_(), b.m_123341_());
        this.minY = Math.min(a.m_123342_(), b.m_123342_());
        this.minZ = Math.min(a.m_123343_(), b.m_123343_());
        this.maxX = Math.max(a.m_123341_(), b.m_123341_());
        this.maxY = Math.max(a.m_123342_(), b.m_123342_());
        this.maxZ = Math.max(a.m_123343_(), b.m_123343_());
    }

    public ResourceKey<Level> dimension() {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dim));
    }

    /** A copy of this box clipped to the cylinder of radius {@code r} around (cx, cz). */
    public Region withCylinder(double cx, double cz, int r) {
        Region out = new Region(dimension(), new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ));
        out.cylX = cx;
        out.cylZ = cz;
        out.cylRadius = r;
        return out;
    }

    /** The middle of the floor: the cylinder axis when there is one, at the box's bottom. */
    public BlockPos centre() {
        if (cylRadius > 0) return BlockPos.m_274561_(cylX, minY, cylZ);
        return new BlockPos((minX + maxX) / 2, minY, (minZ + maxZ) / 2);
    }
}
