package net.bravotec.shuruisutilities.npcregion;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** An item that drops with a chance (percent), in a count between min and max, with optional SNBT. */
public class CustomDrop {
    public String item;
    public int minCount;
    public int maxCount;
    public float chance;
    public String nbt = "";

    public CustomDrop(String item, int minCount, int maxCount, float chance) {
        this.item = item;
        this.minCount = minCount;
        this.maxCount = maxCount;
        this.chance = chance;
    }

    public CustomDrop copy() {
        CustomDrop d = new CustomDrop(item, minCount, maxCount, chance);
        d.nbt = nbt;
        return d;
    }

    /** The stack this roll drops: empty when the chance fails, the item is unknown or the count is 0. */
    public ItemStack roll(RandomSource random) {
        if (random.m_188501_() * 100f >= chance) return ItemStack.f_41583_;
        ResourceLocation id = item == null ? null : ResourceLocation.m_135820_(item.trim());
        Item it = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (it == null) return ItemStack.f_41583_;
        int lo = Math.max(0, Math.min(minCount, maxCount)), hi = Math.max(minCount, maxCount);
        int count = hi <= lo ? lo : lo + random.m_188503_(hi - lo + 1);
        if (count <= 0) return ItemStack.f_41583_;
        ItemStack stack = new ItemStack(it, count);
        if (nbt != null && !nbt.isBlank()) {
            try {
                CompoundTag tag = TagParser.m_129359_(nbt);
                stack.m_41751_(tag);
            } catch (Exception ignored) {
                // A malformed tag drops the plain item rather than nothing.
            }
        }
        return stack;
    }
}
