package net.bravotec.shuruisutilities.announce;

import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.util.PlayerUtil;

/**
 * Whether a player wants region title announcements. The choice lives in the player's persisted
 * tag, so it survives death and relogging; a player who never chose sees them.
 */
public final class AnnouncementPrefs {

    /** Persisted-tag flag of a player who turned title announcements off. */
    static final String HIDDEN = "suAnnouncementsHidden";

    private AnnouncementPrefs() {}

    public static boolean shown(ServerPlayer player) {
        return !PlayerUtil.getPersistedTag(player, false).m_128471_(HIDDEN);
    }
}
