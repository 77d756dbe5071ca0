package net.bravotec.shuruisutilities.compat.tournaments;

import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.util.PlayerUtil;

/** The tournament titles a player won, kept in the compound {@value #KEY} of their persisted tag. */
public final class TitleBridge {

    static final String KEY = "suTournamentTitles";

    private TitleBridge() {}

    /** Takes every tournament title from the player. */
    public static void reset(ServerPlayer player) {
        PlayerUtil.getPersistedTag(player, true).m_128473_(KEY);
    }
}
