package net.bravotec.dev.shuruis_dmz_dungeons.block;

import java.util.UUID;

/** A crate's metal trim, rolled per player and window like its {@link CrateTier}; it scales the reward. */
public enum CrateMetal {
    IRON, GOLD, DIAMOND;

    public static CrateMetal roll(long posKey, long epoch, UUID player, int[] weights) {
        long seed = player.getMostSignificantBits() ^ player.getLeastSignificantBits();
        return CrateTier.pickOf(values(), CrateTier.mix(posKey ^ 0x4D4554414CL, epoch, seed), weights);
    }

    public static CrateMetal byOrdinal(int ordinal) {
        CrateMetal[] all = values();
        return all[Math.max(0, Math.min(all.length - 1, ordinal))];
    }
}
