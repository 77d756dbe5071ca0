package net.bravotec.dev.shuruis_dmz_dungeons.block;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** One configured drop: an item that drops with a chance, in a count between min and max. */
public final class CustomDrop {

    public String itemId = "";
    public int min = 1, max = 1;
    /** Chance in percent. */
    public int chance = 100;

    /** The rolled stack, or the empty stack when the chance fails or the item is unknown. */
    public ItemStack roll(RandomSource random) {
        if (random.m_188503_(100) >= chance) return ItemStack.f_41583_;
        ResourceLocation id = ResourceLocation.m_135820_(itemId);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null) return ItemStack.f_41583_;
        int lo = Math.max(1, Math.min(min, max)), hi = Math.max(lo, max);
        return new ItemStack(item, lo + random.m_188503_(hi - lo + 1));
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("item", itemId);
        tag.m_128405_("min", min);
        tag.m_128405_("max", max);
        tag.m_128405_("chance", chance);
        return tag;
    }

    static CustomDrop load(CompoundTag tag) {
        CustomDrop d = new CustomDrop();
        d.itemId = tag.m_128461_("item");
        d.min = tag.m_128451_("min");
        d.max = tag.m_128451_("max");
        d.chance = tag.m_128451_("chance");
        return d;
    }
}
