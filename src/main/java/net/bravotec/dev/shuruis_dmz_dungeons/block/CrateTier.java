package net.bravotec.dev.shuruis_dmz_dungeons.block;

import java.util.Locale;
import java.util.UUID;

/**
 * A crate's rarity. Rolls are hashes of the crate position, the refresh window and the player,
 * so a crate shows each player the same tier for a whole window, on every server.
 */
public enum CrateTier {
    COMMON(1.0f, 0xFFBFBFBF),
    UNCOMMON(1.1f, 0xFF55FF55),
    RARE(1.2f, 0xFF5599FF),
    EPIC(1.35f, 0xFFBB55FF),
    LEGENDARY(1.5f, 0xFFFFAA00);

    /** Ticks in one real-time hour at 20 ticks a second. */
    private static final long TICKS_PER_HOUR = 72_000L;

    /** Open-sound pitch. */
    public final float pitch;
    /** Rarity colour, ARGB. */
    public final int color;

    CrateTier(float pitch, int color) {
        this.pitch = pitch;
        this.color = color;
    }

    public String langKey() {
        return "crate_tier.dmz_ragnarok." + name().toLowerCase(Locale.ROOT);
    }

    /** The refresh window a game time falls in; a refresh of 0 hours or less never refreshes. */
    public static long epoch(long gameTime, int refreshHours) {
        return refreshHours <= 0 ? 0L : Math.floorDiv(gameTime, refreshHours * TICKS_PER_HOUR);
    }

    /** This player's tier for the crate in this window. */
    public static CrateTier roll(long posKey, long epoch, UUID player, int[] weights) {
        return pick(mix(posKey, epoch, player.getMostSignificantBits() ^ player.getLeastSignificantBits()), weights);
    }

    /** The crate's own tier, the same for everyone. */
    public static CrateTier roll(long posKey, long epoch, int[] weights) {
        return pick(mix(posKey, epoch, 0x43524154L), weights);
    }

    public static CrateTier byOrdinal(int ordinal) {
        CrateTier[] all = values();
        return all[Math.max(0, Math.min(all.length - 1, ordinal))];
    }

    /** Whether the chest at this position becomes a crate, at the given chance in percent. */
    public static boolean chestSelected(long posKey, int percent) {
        return Math.floorMod(mix(posKey, 0L, 0x43484553L), 100L) < percent;
    }

    /** Whether the barrel at this position becomes a crate, at the given chance in percent. */
    public static boolean barrelSelected(long posKey, int percent) {
        return Math.floorMod(mix(posKey, 0L, 0x42415252L), 100L) < percent;
    }

    /** A weighted pick driven by a hash; an empty or all-zero weight list gives COMMON. */
    static <E extends Enum<E>> E pickOf(E[] values, long hash, int[] weights) {
        int total = 0;
        for (int i = 0; i < values.length && i < weights.length; i++) total += Math.max(0, weights[i]);
        if (total <= 0) return values[0];
        long roll = Math.floorMod(hash, (long) total);
        for (int i = 0; i < values.length && i < weights.length; i++) {
            roll -= Math.max(0, weights[i]);
            if (roll < 0) return values[i];
        }
        return values[0];
    }

    private static CrateTier pick(long hash, int[] weights) {
        return pickOf(values(), hash, weights);
    }

    /** A 64-bit mix of the inputs (splitmix64 finaliser). */
    static long mix(long a, long b, long c) {
        long z = a * 0x9E3779B97F4A7C15L ^ b * 0xC2B2AE3D27D4EB4FL ^ c;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
