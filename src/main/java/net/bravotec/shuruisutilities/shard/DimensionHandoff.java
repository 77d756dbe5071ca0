package net.bravotec.shuruisutilities.shard;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.bravotec.shuruisutilities.commons.selections.WarpPoint;
import net.bravotec.shuruisutilities.util.PlayerUtil;

/**
 * The intent to put a player into a dimension on the shard they are being sent to, carried in their
 * persisted data across the transfer, optionally with the spot to land on. An intent not acted on
 * within {@link #TTL_MILLIS} has expired. {@link #handOff} writes it; DimensionHandoffEvents acts on it.
 */
public final class DimensionHandoff {
    private DimensionHandoff() {}

    private static final String KEY = "su_dimension_handoff";
    private static final long TTL_MILLIS = 5 * 60_000L;

    private static CompoundTag tag(ServerPlayer player) {
        return PlayerUtil.getPersistedTag(player, false).m_128469_(KEY);
    }

    /**
     * Sends the player to the server that hosts the dimension, carrying the intent to land in it (on
     * the spot, when one is given). False, and nothing done, when this server may hold the dimension.
     */
    public static boolean handOff(ServerPlayer player, String dimension, WarpPoint spot) {
        ResourceLocation id = dimension == null ? null : ResourceLocation.m_135820_(dimension);
        ResourceKey<Level> key = id == null ? null : ResourceKey.m_135785_(Registries.f_256858_, id);
        if (key == null || ShardDimensions.hosts(key)) return false;
        CompoundTag intent = new CompoundTag();
        intent.m_128359_("dim", id.toString());
        intent.m_128356_("at", System.currentTimeMillis());
        if (spot != null) {
            intent.m_128347_("x", spot.getX());
            intent.m_128347_("y", spot.getY());
            intent.m_128347_("z", spot.getZ());
            intent.m_128350_("yaw", spot.getYaw());
            intent.m_128350_("pitch", spot.getPitch());
        }
        PlayerUtil.getPersistedTag(player, true).m_128365_(KEY, intent);
        ShardTransfer.connect(player, ShardDimensions.owner(key));
        return true;
    }

    public static boolean isPending(ServerPlayer player) {
        return PlayerUtil.getPersistedTag(player, false).m_128441_(KEY);
    }

    /** The dimension to land in, or null when the carried id does not parse. */
    public static ResourceKey<Level> dimension(ServerPlayer player) {
        ResourceLocation id = ResourceLocation.m_135820_(tag(player).m_128461_("dim"));
        return id == null ? null : ResourceKey.m_135785_(Registries.f_256858_, id);
    }

    public static boolean expired(ServerPlayer player) {
        return System.currentTimeMillis() - tag(player).m_128454_("at") > TTL_MILLIS;
    }

    public static boolean hasPosition(ServerPlayer player) {
        return tag(player).m_128441_("x");
    }

    public static double x(ServerPlayer player) {
        return tag(player).m_128459_("x");
    }

    public static double y(ServerPlayer player) {
        return tag(player).m_128459_("y");
    }

    public static double z(ServerPlayer player) {
        return tag(player).m_128459_("z");
    }

    public static float yaw(ServerPlayer player) {
        return tag(player).m_128457_("yaw");
    }

    public static float pitch(ServerPlayer player) {
        return tag(player).m_128457_("pitch");
    }

    public static void clear(ServerPlayer player) {
        PlayerUtil.getPersistedTag(player, true).m_128473_(KEY);
    }
}
