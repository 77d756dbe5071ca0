package net.bravotec.shuruisutilities.jail;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.util.PlayerUtil;

/**
 * The intent to jail a player on the shard they are being sent to, carried in their persisted data
 * across the transfer. An intent not acted on within {@link #TTL_MILLIS} has expired.
 */
public final class JailHandoff {
    private JailHandoff() {}

    private static final String KEY = "su_jail_handoff";
    private static final long TTL_MILLIS = 5 * 60_000L;

    public static void mark(ServerPlayer player, String jail) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("jail", jail);
        t.m_128356_("at", System.currentTimeMillis());
        PlayerUtil.getPersistedTag(player, true).m_128365_(KEY, t);
    }

    public static boolean isPending(ServerPlayer player) {
        return PlayerUtil.getPersistedTag(player, false).m_128441_(KEY);
    }

    public static boolean expired(ServerPlayer player) {
        long at = PlayerUtil.getPersistedTag(player, false).m_128469_(KEY).m_128454_("at");
        return System.currentTimeMillis() - at > TTL_MILLIS;
    }

    public static String jailName(ServerPlayer player) {
        return PlayerUtil.getPersistedTag(player, false).m_128469_(KEY).m_128461_("jail");
    }

    public static void clear(ServerPlayer player) {
        PlayerUtil.getPersistedTag(player, true).m_128473_(KEY);
    }
}
