/*
 * Keeps Ocarina experience as an integer in a "PlayerPersisted" sub-compound of the player's
 * persistent data and derives the level from it. level and xp only read; reward clamps a score
 * percent, adds it as experience and returns the new level.
 */
package net.bravotec.shuruisutilities.ocarina;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * SU owns the Ocarina's level and experience. Performances award experience from their score
 * percent; the player's Ocarina level follows from the stored experience.
 */
public final class OcarinaProgress {

    private static final String XP_KEY = "su_ocarina_xp";
    private static final int XP_PER_LEVEL = 100;
    private static final int MAX_LEVEL = 30;

    private OcarinaProgress() {
    }

    public static int level(Player player) {
        return levelForXp(xp(player));
    }

    public static int xp(Player player) {
        return player == null ? 0 : persisted(player).m_128451_(XP_KEY);
    }

    public static int reward(ServerPlayer player, double scorePercent) {
        // A null player gets level 1 and nothing is stored.
        if (player == null) return 1;
        int before = level(player);
        // 87.4 percent gives round(8.74) = 9 experience; 4 percent rounds to 0, so the level is
        // returned unchanged.
        int gained = (int) Math.round(Math.max(0.0, Math.min(100.0, scorePercent)) / 10.0);
        if (gained <= 0) return before;
        CompoundTag tag = persisted(player);
        tag.m_128405_(XP_KEY, Math.max(0, tag.m_128451_(XP_KEY)) + gained);
        return levelForXp(tag.m_128451_(XP_KEY));
    }

    private static int levelForXp(int xp) {
        // 250 experience gives 1 + 2 = 3; 2900 or more caps at 30, and negative values floor at 1.
        return Math.max(1, Math.min(MAX_LEVEL, 1 + (xp / XP_PER_LEVEL)));
    }

    private static CompoundTag persisted(Player player) {
        CompoundTag root = player.getPersistentData();
        // Creates the sub-compound on first use so every later read and write lands in the same
        // tag.
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
        return root.m_128469_("PlayerPersisted");
    }
}
