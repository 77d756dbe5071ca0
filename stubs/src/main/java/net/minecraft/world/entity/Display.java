// Stand-in for the host's display entities: text and items drawn at a point, with no body.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** Shows a text component; its saved form is {@code text} (component JSON). */
    public static class TextDisplay extends Display {
        private Component text = Component.m_237119_();

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        /** The text shown. */
        public Component text() {
            return text;
        }

        @Override
        protected void m_7380_(CompoundTag tag) {
            tag.m_128359_("text", Component.Serializer.m_130703_(text));
        }

        @Override
        protected void m_7378_(CompoundTag tag) {
            if (tag.m_128441_("text")) text = Component.Serializer.m_130701_(tag.m_128461_("text"));
        }
    }

    /** Shows an item; its saved form is {@code item}. */
    public static class ItemDisplay extends Display {
        private ItemStack item = ItemStack.f_41583_;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        /** The item shown. */
        public ItemStack item() {
            return item;
        }

        @Override
        protected void m_7380_(CompoundTag tag) {
            tag.m_128365_("item", item.m_41739_(new CompoundTag()));
        }

        @Override
        protected void m_7378_(CompoundTag tag) {
            item = ItemStack.m_41712_(tag.m_128469_("item"));
        }
    }
}
