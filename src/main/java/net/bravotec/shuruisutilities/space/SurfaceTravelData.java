package net.bravotec.shuruisutilities.space;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.util.PlayerUtil;

/** Which planet a player is visiting on the surface dimension, kept in their persisted data. */
public final class SurfaceTravelData {
    private static final String TAG = "su_surface_travel";

    private SurfaceTravelData() {}

    public static boolean hasPlanet(ServerPlayer player) {
        CompoundTag data = PlayerUtil.getPersistedTag(player, false);
        return data != null && data.m_128441_(TAG);
    }

    /** The planet id, or null when the player is on none. */
    public static String planetId(ServerPlayer player) {
        return hasPlanet(player) ? PlayerUtil.getPersistedTag(player, false).m_128469_(TAG).m_128461_("planet") : null;
    }

    /** Records the planet and its centre. */
    public static void setPlanet(ServerPlayer player, String planetId, double x, double y, double z) {
        CompoundTag travel = new CompoundTag();
        travel.m_128359_("planet", planetId);
        travel.m_128347_("x", x);
        travel.m_128347_("y", y);
        travel.m_128347_("z", z);
        PlayerUtil.getPersistedTag(player, true).m_128365_(TAG, travel);
    }

    public static void clear(ServerPlayer player) {
        CompoundTag data = PlayerUtil.getPersistedTag(player, false);
        if (data != null) data.m_128473_(TAG);
    }
}
