package net.bravotec.shuruisutilities.character;

import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.util.PlayerUtil;

/** A player's collected Z-Souls, kept in the compound {@value #KEY} of their persisted tag. */
public final class ZSoulBridge {

    static final String KEY = "suZSouls";

    private ZSoulBridge() {}

    /** Forgets every Z-Soul the player collected. */
    public static void reset(ServerPlayer player) {
        PlayerUtil.getPersistedTag(player, true).m_128473_(KEY);
    }
}
