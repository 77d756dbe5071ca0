// Stand-in for the host's item stack: an item, a count and an optional NBT tag.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

public final class ItemStack {
    /** f_41583_: EMPTY. */
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);

    @Nullable
    private final Item item;
    private int count;
    @Nullable
    private CompoundTag tag;

    public ItemStack(@Nullable ItemLike item) {
        this(item, 1);
    }

    public ItemStack(@Nullable ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    /** A stack from its saved form, empty for an unknown id (m_41712_: of). */
    public static ItemStack m_41712_(CompoundTag saved) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(saved.m_128461_("id")));
        if (item == null || item == Items.f_41852_) return f_41583_;
        ItemStack stack = new ItemStack(item, saved.m_128445_("Count"));
        if (saved.m_128425_("tag", 10)) stack.tag = saved.m_128469_("tag").m_6426_();
        return stack;
    }

    /** m_41739_: save, id, Count and tag. */
    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) count);
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    /** m_41619_: isEmpty. */
    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    /** m_41720_: getItem, air for an empty stack. */
    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    /** m_41613_: getCount. */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    /** m_41764_: setCount. */
    public void m_41764_(int n) {
        count = n;
    }

    /** m_41769_: grow. */
    public void m_41769_(int n) {
        m_41764_(count + n);
    }

    /** m_41774_: shrink. */
    public void m_41774_(int n) {
        m_41769_(-n);
    }

    /** m_41741_: getMaxStackSize. */
    public int m_41741_() {
        return m_41720_().m_41459_();
    }

    /** m_41777_: copy. */
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    /** m_41782_: hasTag. */
    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    /** m_41783_: getTag, null when none. */
    @Nullable
    public CompoundTag m_41783_() {
        return tag;
    }

    /** m_41784_: getOrCreateTag. */
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    /** m_41751_: setTag. */
    public void m_41751_(@Nullable CompoundTag t) {
        tag = t;
    }

    /** m_41698_: getOrCreateTagElement, a compound inside the tag. */
    public CompoundTag m_41698_(String key) {
        CompoundTag root = m_41784_();
        if (!root.m_128425_(key, 10)) root.m_128365_(key, new CompoundTag());
        return root.m_128469_(key);
    }

    /** m_41786_: getHoverName, the custom name or the item's name. */
    public Component m_41786_() {
        if (tag != null && tag.m_128469_("display").m_128425_("Name", 8)) {
            try {
                MutableComponent name = Component.Serializer.m_130701_(tag.m_128469_("display").m_128461_("Name"));
                if (name != null) return name;
            } catch (RuntimeException e) {
                // A broken name falls back to the item's own name, as the host does.
            }
        }
        return m_41720_().m_7626_(this);
    }

    /** m_41714_: setHoverName. */
    public ItemStack m_41714_(@Nullable Component name) {
        if (name == null) {
            if (tag != null) tag.m_128469_("display").m_128473_("Name");
        } else {
            m_41698_("display").m_128359_("Name", Component.Serializer.m_130703_(name));
        }
        return this;
    }

    /** m_41611_: getDisplayName, the name in square brackets. */
    public Component m_41611_() {
        return Component.m_237119_().m_130946_("[").m_7220_(m_41786_()).m_130946_("]");
    }

    /** m_150942_: isSameItemSameTags. */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_() && Objects.equals(a.tag, b.tag);
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
