package net.bravotec.shuruisutilities.runes;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/**
 * The rune state of an armour piece, in its tag {@code SUArmorRunes}: a tier, an arrow count
 * from -5 to +5 per stat, one or two rune sockets, and the runes socketed in them. A piece is
 * rolled the first time it needs a state: a random tier, one or two stats nudged by up to three
 * arrows, and one or two sockets.
 */
public final class ArmorRunes {

    private static final String KEY = "SUArmorRunes";
    public static final int MAX_ARROWS = 5;
    public static final int MAX_SOCKETS = 2;

    public record Socket(RuneStat stat, RuneTier tier) {}

    private ArmorRunes() {}

    public static void ensureRolled(ItemStack stack, Random rng) {
        CompoundTag tag = stack.m_41784_();
        if (tag.m_128441_(KEY)) return;
        CompoundTag state = new CompoundTag();
        state.m_128359_("tier", RuneTier.values()[rng.nextInt(RuneTier.values().length)].name());
        state.m_128405_("slots", 1 + rng.nextInt(MAX_SOCKETS));
        CompoundTag arrows = new CompoundTag();
        for (int i = 0, n = 1 + rng.nextInt(2); i < n; i++) {
            arrows.m_128405_(RuneStat.values()[rng.nextInt(RuneStat.values().length)].name(), rng.nextInt(7) - 3);
        }
        state.m_128365_("arrows", arrows);
        state.m_128365_("sockets", new ListTag());
        tag.m_128365_(KEY, state);
    }

    private static CompoundTag state(ItemStack stack) {
        return stack.m_41782_() ? stack.m_41783_().m_128469_(KEY) : new CompoundTag();
    }

    public static RuneTier tier(ItemStack stack) {
        String name = state(stack).m_128461_("tier");
        for (RuneTier t : RuneTier.values()) if (t.name().equals(name)) return t;
        return RuneTier.COMMON;
    }

    public static void setTier(ItemStack stack, RuneTier tier) {
        state(stack).m_128359_("tier", tier.name());
    }

    public static int arrows(ItemStack stack, RuneStat stat) {
        return state(stack).m_128469_("arrows").m_128451_(stat.name());
    }

    /** Sets a stat's arrows, held within -5..+5. */
    public static void setArrows(ItemStack stack, RuneStat stat, int arrows) {
        CompoundTag state = state(stack);
        CompoundTag all = state.m_128469_("arrows");
        all.m_128405_(stat.name(), Math.max(-MAX_ARROWS, Math.min(MAX_ARROWS, arrows)));
        state.m_128365_("arrows", all);
    }

    public static List<Socket> sockets(ItemStack stack) {
        List<Socket> out = new ArrayList<>();
        ListTag list = state(stack).m_128437_("sockets", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag s = list.m_128728_(i);
            out.add(new Socket(RuneStat.valueOf(s.m_128461_("stat")), RuneTier.valueOf(s.m_128461_("tier"))));
        }
        return out;
    }

    public static int freeSockets(ItemStack stack) {
        return Math.max(0, state(stack).m_128451_("slots") - sockets(stack).size());
    }

    /** Puts a rune in the first free socket, rolling the piece first; false when none is free. */
    public static boolean socket(ItemStack stack, RuneStat stat, RuneTier tier, Random rng) {
        ensureRolled(stack, rng);
        if (freeSockets(stack) <= 0) return false;
        CompoundTag s = new CompoundTag();
        s.m_128359_("stat", stat.name());
        s.m_128359_("tier", tier.name());
        CompoundTag state = state(stack);
        ListTag list = state.m_128437_("sockets", 10);
        list.add(s);
        state.m_128365_("sockets", list);
        return true;
    }

    /** Takes the rune out of a socket; null when that socket holds none. */
    public static Socket unsocket(ItemStack stack, int slot) {
        List<Socket> sockets = sockets(stack);
        if (slot < 0 || slot >= sockets.size()) return null;
        ListTag list = state(stack).m_128437_("sockets", 10);
        list.remove(slot);
        state(stack).m_128365_("sockets", list);
        return sockets.get(slot);
    }
}
