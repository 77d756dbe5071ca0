package net.bravotec.shuruisutilities.util;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/** Player data helpers. */
public final class PlayerUtil {

    private PlayerUtil() {}

    /** The compound in a player's persistent data that the host keeps across death and logins. */
    private static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    /**
     * The player's persisted data. With create, a missing compound is made and attached, so what is
     * written to it is kept; without, a missing compound reads as an empty one that is not attached.
     */
    public static CompoundTag getPersistedTag(Player player, boolean create) {
        CompoundTag data = player.getPersistentData();
        if (data.m_128441_(PERSISTED_NBT_TAG)) return data.m_128469_(PERSISTED_NBT_TAG);
        CompoundTag fresh = new CompoundTag();
        if (create) data.m_128365_(PERSISTED_NBT_TAG, fresh);
        return fresh;
    }
}
