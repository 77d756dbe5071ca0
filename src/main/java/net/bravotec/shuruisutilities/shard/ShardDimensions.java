package net.bravotec.shuruisutilities.shard;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Which server hosts a dimension, from shard.json's {@code dimensionOwners}. A dimension nobody is
 * listed for is hosted everywhere; twin servers (each other's {@code ghostPeers}) host the same ones.
 */
public final class ShardDimensions {

    private ShardDimensions() {}

    /** True when players may be in this dimension on this server; always true off the network. */
    public static boolean hosts(ResourceKey<Level> dimension) {
        if (!ShardSync.active() || dimension == null) return true;
        String owner = owner(dimension);
        if (owner == null || owner.isBlank()) return true;
        ShardConfig.Values v = ShardConfig.get();
        if (owner.equalsIgnoreCase(v.serverId)) return true;
        for (String twin : v.ghostPeers) {
            if (owner.equalsIgnoreCase(twin)) return true;
        }
        return false;
    }

    /** The server listed as owning the dimension (possibly this one), or null when none is. */
    public static String owner(ResourceKey<Level> dimension) {
        if (dimension == null) return null;
        return ShardConfig.get().dimensionOwners.get(dimension.m_135782_().toString());
    }
}
