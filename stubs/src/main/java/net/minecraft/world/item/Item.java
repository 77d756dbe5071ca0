// Stand-in for the host's item kind: an id in the item registry, a stack size, food or not.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final int maxStackSize;
    private final boolean edible;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.edible = properties.edible;
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    /** m_41459_: getMaxStackSize. */
    public int m_41459_() {
        return maxStackSize;
    }

    /** m_41472_: isEdible. */
    public boolean m_41472_() {
        return edible;
    }

    /** m_5524_: getDescriptionId, "item.<namespace>.<path>". */
    public String m_5524_() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    /** m_41466_: getDescription, the item's translated name. */
    public Component m_41466_() {
        return Component.m_237115_(m_5524_());
    }

    /** The name a stack of this item shows (m_7626_: getName). */
    public Component m_7626_(ItemStack stack) {
        return m_41466_();
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return id == null ? "unregistered_item" : id.m_135815_();
    }

    /** How an item is built. */
    public static class Properties {
        int maxStackSize = 64;
        boolean edible;

        /** m_41487_: stacksTo. */
        public Properties m_41487_(int n) {
            maxStackSize = n;
            return this;
        }

        /** Marks the item as food. */
        public Properties food() {
            edible = true;
            return this;
        }
    }
}
