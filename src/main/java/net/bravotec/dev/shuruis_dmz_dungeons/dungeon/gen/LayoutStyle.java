package net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen;

import java.util.Locale;

import net.minecraft.util.RandomSource;

/** The floor archetypes {@link LayoutGenerator} can build. */
public enum LayoutStyle {
    /** The Prison Complex: closed corridors, sealed to the outside. */
    SPINE_AND_RIBS(true, 256, 512),
    /** The Promenade: open-air roads and buildings, which needs about 1024 blocks. */
    ROADS_AND_BUILDINGS(false, 896, 1120),
    /** The Insufferable Crypt: closed corridor levels ending in a boss room. */
    INSUFFERABLE_CRYPT(true, 192, 384);

    private final boolean sealsOutward;
    private final int minSize, maxSize;

    LayoutStyle(boolean sealsOutward, int minSize, int maxSize) {
        this.sealsOutward = sealsOutward;
        this.minSize = minSize;
        this.maxSize = maxSize;
    }

    /** The style named (case-insensitive), or {@code fallback} for a blank or unknown name. */
    public static LayoutStyle byName(String name, LayoutStyle fallback) {
        if (name == null || name.isBlank()) return fallback;
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /** Whether the enclosure pass walls off every outward cell face. */
    public boolean sealsOutward() {
        return sealsOutward;
    }

    /** A floor edge in blocks for this archetype, in multiples of 32. */
    public int rollSizeBlocks(RandomSource random) {
        return minSize + 32 * random.m_188503_((maxSize - minSize) / 32 + 1);
    }
}
