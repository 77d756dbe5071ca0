// Stand-in for the host's quarter-turn rotations about the vertical axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    /** m_55952_: getRotated, this rotation followed by another. */
    public Rotation m_55952_(Rotation other) {
        return values()[(ordinal() + other.ordinal()) & 3];
    }

    /** m_55954_: rotate a direction; up and down stay. */
    public Direction m_55954_(Direction d) {
        if (d.m_122430_() != 0) return d;
        Direction out = d;
        for (int i = 0; i < ordinal(); i++) out = out.m_122427_();
        return out;
    }

    /** m_221992_: getShuffled, all four in random order. */
    public static List<Rotation> m_221992_(RandomSource random) {
        List<Rotation> list = new ArrayList<>(List.of(values()));
        for (int i = list.size() - 1; i > 0; i--) Collections.swap(list, i, random.m_188503_(i + 1));
        return list;
    }
}
