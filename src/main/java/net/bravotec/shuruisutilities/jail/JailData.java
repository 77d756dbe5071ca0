package net.bravotec.shuruisutilities.jail;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.commons.selections.WarpPoint;
import net.bravotec.shuruisutilities.util.PlayerUtil;

/**
 * A player's jail sentence, kept in their persisted data ({@code PlayerPersisted.su_jail}) so it
 * survives death, logout and a move to another shard: the jail, the release time, the reason and
 * where they stood when jailed.
 */
public final class JailData {
    private JailData() {}

    private static final String KEY = "su_jail";

    private static CompoundTag tag(ServerPlayer player) {
        return PlayerUtil.getPersistedTag(player, false).m_128469_(KEY);
    }

    public static boolean isJailed(ServerPlayer player) {
        return !tag(player).m_128461_("jail").isEmpty();
    }

    public static String jailName(ServerPlayer player) {
        return tag(player).m_128461_("jail");
    }

    /** Wall-clock milliseconds of release; 0 = never. */
    public static long releaseTime(ServerPlayer player) {
        return tag(player).m_128454_("until");
    }

    /** Where the player stood before they were first jailed, or null if unknown. */
    public static WarpPoint returnPoint(ServerPlayer player) {
        CompoundTag t = tag(player);
        if (!t.m_128441_("retDim")) return null;
        return new WarpPoint(t.m_128461_("retDim"), t.m_128459_("retX"), t.m_128459_("retY"), t.m_128459_("retZ"),
                t.m_128457_("retPitch"), t.m_128457_("retYaw"));
    }

    /** Jails the player; a player jailed again keeps the return point of the first sentence. */
    public static void set(ServerPlayer player, String jail, long until, String reason) {
        CompoundTag t = tag(player).m_6426_();
        if (!t.m_128441_("retDim")) {
            WarpPoint here = new WarpPoint(player);
            t.m_128359_("retDim", here.getDimension());
            t.m_128347_("retX", here.getX());
            t.m_128347_("retY", here.getY());
            t.m_128347_("retZ", here.getZ());
            t.m_128350_("retPitch", here.getPitch());
            t.m_128350_("retYaw", here.getYaw());
        }
        t.m_128359_("jail", jail);
        t.m_128356_("until", until);
        t.m_128359_("reason", reason == null ? "" : reason);
        PlayerUtil.getPersistedTag(player, true).m_128365_(KEY, t);
    }

    public static void clear(ServerPlayer player) {
        PlayerUtil.getPersistedTag(player, true).m_128473_(KEY);
    }
}
