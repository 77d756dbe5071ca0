// Stand-in for the host's plain container of a fixed number of slots.
package net.minecraft.world;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SimpleContainer implements Container {
    protected final List<ItemStack> items;

    public SimpleContainer(int size) {
        items = new ArrayList<>(Collections.nCopies(size, ItemStack.f_41583_));
    }

    @Override
    public int m_6643_() {
        return items.size();
    }

    @Override
    public boolean m_7983_() {
        for (ItemStack s : items) if (!s.m_41619_()) return false;
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_7407_(int slot, int n) {
        ItemStack here = m_8020_(slot);
        if (here.m_41619_() || n <= 0) return ItemStack.f_41583_;
        ItemStack taken = here.m_41777_();
        taken.m_41764_(Math.min(n, here.m_41613_()));
        here.m_41774_(taken.m_41613_());
        if (here.m_41619_()) items.set(slot, ItemStack.f_41583_);
        m_6596_();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack here = m_8020_(slot);
        if (slot >= 0 && slot < items.size()) items.set(slot, ItemStack.f_41583_);
        return here;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        // The stack goes in as given; the host's setItem trims a stack above the container's max
        // stack size.
        items.set(slot, stack);
        m_6596_();
    }

    @Override
    public void m_6596_() {
        // A plain container is saved by whoever owns it; nothing listens for its changes.
    }

    @Override
    public boolean m_6542_(Player player) {
        return true;
    }

    @Override
    public void m_6211_() {
        Collections.fill(items, ItemStack.f_41583_);
        m_6596_();
    }

    /** m_7927_: createTag, the filled slots with their slot numbers. */
    public ListTag m_7927_() {
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).m_41619_()) continue;
            CompoundTag t = items.get(i).m_41739_(new CompoundTag());
            // Each stack keeps its Slot here and goes back to that slot on load; the host saves no
            // slot and reloads by adding the stacks in order, closing gaps.
            t.m_128344_("Slot", (byte) i);
            list.add(t);
        }
        return list;
    }

    /** m_7797_: fromTag, replaces the contents. */
    public void m_7797_(ListTag list) {
        Collections.fill(items, ItemStack.f_41583_);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            int slot = t.m_128445_("Slot") & 255;
            if (slot < items.size()) items.set(slot, ItemStack.m_41712_(t));
        }
        m_6596_();
    }
}
