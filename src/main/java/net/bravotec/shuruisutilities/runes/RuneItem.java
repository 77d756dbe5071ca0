package net.bravotec.shuruisutilities.runes;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A rune: one stat at one grade, its tier kept on the stack. The dormant rune base has no stat,
 * grade or tier yet.
 */
public class RuneItem extends Item {

    private static final String TIER = "SURuneTier";

    private final RuneStat stat;
    private final RuneGrade grade;

    public RuneItem(RuneStat stat, RuneGrade grade) {
        super(new Item.Properties());
        this.stat = stat;
        this.grade = grade;
    }

    public boolean isDormant() {
        return grade == null;
    }

    public RuneGrade grade() {
        return grade;
    }

    public RuneStat stat() {
        return stat;
    }

    public static void setTier(ItemStack stack, RuneTier tier) {
        stack.m_41784_().m_128359_(TIER, tier.name());
    }

    /** The stack's tier; one never set reads as the lowest. */
    public static RuneTier tier(ItemStack stack) {
        String name = stack.m_41782_() ? stack.m_41783_().m_128461_(TIER) : "";
        for (RuneTier t : RuneTier.values()) if (t.name().equals(name)) return t;
        return RuneTier.COMMON;
    }
}
