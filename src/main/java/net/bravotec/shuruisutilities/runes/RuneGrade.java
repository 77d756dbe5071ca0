package net.bravotec.shuruisutilities.runes;

import java.util.Random;

/** A rune's grade: the range of tiers a rune of that grade rolls. */
public enum RuneGrade {
    NORMAL("Normal", RuneTier.COMMON, RuneTier.RARE),
    GREATER("Greater", RuneTier.UNCOMMON, RuneTier.EPIC),
    PERFECT("Perfect", RuneTier.RARE, RuneTier.LEGENDARY);

    private final String label;
    private final RuneTier min;
    private final RuneTier max;

    RuneGrade(String label, RuneTier min, RuneTier max) {
        this.label = label;
        this.min = min;
        this.max = max;
    }

    public String label() {
        return label;
    }

    /** A tier between this grade's lowest and highest, each equally likely. */
    public RuneTier rollTier(Random rng) {
        return RuneTier.values()[min.ordinal() + rng.nextInt(max.ordinal() - min.ordinal() + 1)];
    }
}
