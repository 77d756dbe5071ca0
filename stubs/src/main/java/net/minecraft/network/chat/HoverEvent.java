// Stand-in for the host's chat hover: text or an item shown when the pointer rests on a part.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() {
        return action;
    }

    public Object getValue() {
        return value;
    }

    JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("action", action.name);
        if (value instanceof Component c) o.add("contents", Component.Serializer.toJson(c));
        else if (value instanceof ItemStackInfo i) {
            // Only the id and count are written, while the host also writes the item's tag when
            // there is one.
            CompoundTag saved = i.stack.m_41739_(new CompoundTag());
            JsonObject item = new JsonObject();
            item.addProperty("id", saved.m_128461_("id"));
            item.addProperty("count", saved.m_128445_("Count"));
            o.add("contents", item);
        }
        return o;
    }

    static HoverEvent fromJson(JsonObject o) {
        String name = o.get("action").getAsString();
        // Any other action name is read as show_item here, while the host also knows show_entity.
        if (name.equals(Action.f_130831_.name)) {
            return new HoverEvent(Action.f_130831_, Component.Serializer.fromJson(o.get("contents")));
        }
        JsonObject item = o.getAsJsonObject("contents");
        CompoundTag saved = new CompoundTag();
        saved.m_128359_("id", item.get("id").getAsString());
        saved.m_128344_("Count", item.has("count") ? item.get("count").getAsByte() : 1);
        return new HoverEvent(Action.f_130832_, new ItemStackInfo(ItemStack.m_41712_(saved)));
    }

    public static final class Action<T> {
        /** Shows text (SHOW_TEXT). */
        public static final Action<Component> f_130831_ = new Action<>("show_text");
        /** Shows an item (SHOW_ITEM). */
        public static final Action<ItemStackInfo> f_130832_ = new Action<>("show_item");

        private final String name;

        private Action(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /** The item a hover shows. */
    public static class ItemStackInfo {
        private final ItemStack stack;

        public ItemStackInfo(ItemStack stack) {
            this.stack = stack.m_41777_();
        }

        public ItemStack getItemStack() {
            return stack;
        }
    }
}
