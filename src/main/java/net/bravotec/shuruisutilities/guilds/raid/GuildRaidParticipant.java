package net.bravotec.shuruisutilities.guilds.raid;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.util.PlayerUtil;

/** The mark a raider carries, in their persisted data, while they are in a raid. */
public final class GuildRaidParticipant {
    private static final String TAG = "su_guild_raider";

    private GuildRaidParticipant() {}

    public static void mark(ServerPlayer player) {
        PlayerUtil.getPersistedTag(player, true).m_128379_(TAG, true);
    }

    public static void clear(ServerPlayer player) {
        CompoundTag data = PlayerUtil.getPersistedTag(player, false);
        if (data != null) data.m_128473_(TAG);
    }
}
