package net.bravotec.shuruisutilities.guilds.model;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** Claim keys: "dimension;chunkX;chunkZ". */
public final class ChunkKey {

    private ChunkKey() {}

    public static String of(Level level, BlockPos pos) {
        // A right shift by 4 floors negatives, so block -1 is in chunk -1.
        return of(level.m_46472_().m_135782_().toString(), pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public static String of(String dim, int cx, int cz) {
        return dim + ";" + cx + ";" + cz;
    }

    /** The dimension of a key; the coordinates are at the tail, after the last two separators. */
    public static ResourceKey<Level> dimensionKeyOf(String key) {
        int last = key.lastIndexOf(';');
        int prev = last < 0 ? -1 : key.lastIndexOf(';', last - 1);
        String dim = prev < 0 ? key : key.substring(0, prev);
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dim));
    }
}
