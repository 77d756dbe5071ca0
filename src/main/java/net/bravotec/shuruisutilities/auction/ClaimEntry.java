package net.bravotec.shuruisutilities.auction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Something the auction owes a player until they collect it: an item (won, bought, returned) or
 * Zeni (a sale's proceeds, an outbid refund). The reason is a translation key shown in the view.
 */
public class ClaimEntry {

    public boolean isItem;
    public ItemStack stack = ItemStack.f_41583_;
    public long zeni;
    public String reasonKey;
    /** Backpack contents that travel with an item claim; null when none. */
    public CompoundTag backpackContents;

    public static ClaimEntry item(ItemStack stack, String reasonKey, CompoundTag backpackContents) {
        ClaimEntry e = new ClaimEntry();
        e.isItem = true;
        e.stack = stack.m_41777_();
        e.reasonKey = reasonKey;
        e.backpackContents = backpackContents;
        return e;
    }

    public static ClaimEntry zeni(long amount, String reasonKey) {
        ClaimEntry e = new ClaimEntry();
        e.zeni = amount;
        e.reasonKey = reasonKey;
        return e;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128379_("isItem", isItem);
        if (isItem) t.m_128365_("item", stack.m_41739_(new CompoundTag()));
        t.m_128356_("zeni", zeni);
        t.m_128359_("reason", reasonKey == null ? "" : reasonKey);
        if (backpackContents != null) t.m_128365_("contents", backpackContents);
        return t;
    }

    public static ClaimEntry load(CompoundTag t) {
        ClaimEntry e = new ClaimEntry();
        e.isItem = t.m_128471_("isItem");
        if (e.isItem) e.stack = ItemStack.m_41712_(t.m_128469_("item"));
        e.zeni = t.m_128454_("zeni");
        e.reasonKey = t.m_128461_("reason");
        if (t.m_128441_("contents")) e.backpackContents = t.m_128469_("contents");
        return e;
    }
}
