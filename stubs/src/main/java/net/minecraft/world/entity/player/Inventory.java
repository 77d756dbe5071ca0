// Stand-in for the host's player inventory: 36 main slots (0-8 the hotbar), 4 armour, 1 offhand.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Inventory implements Container {
    /** f_35974_: items, the 36 main slots. */
    public final List<ItemStack> f_35974_ = new ArrayList<>(Collections.nCopies(36, ItemStack.f_41583_));
    /** f_35975_: armor. */
    public final List<ItemStack> f_35975_ = new ArrayList<>(Collections.nCopies(4, ItemStack.f_41583_));
    /** f_35976_: offhand. */
    public final List<ItemStack> f_35976_ = new ArrayList<>(Collections.nCopies(1, ItemStack.f_41583_));
    /** f_35977_: selected hotbar slot. */
    public int f_35977_;
    /** f_35978_: player. */
    public final Player f_35978_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    private List<List<ItemStack>> compartments() {
        return List.of(f_35974_, f_35975_, f_35976_);
    }

    /** m_36056_: getSelected, the held stack. */
    public ItemStack m_36056_() {
        return f_35974_.get(f_35977_);
    }

    /** m_36054_: add, merging into like stacks first, then free slots; false when some is left. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        // The host first tries to merge into the selected slot and then the offhand; this stub
        // merges into the main slots in index order only.
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            ItemStack here = f_35974_.get(i);
            if (!here.m_41619_() && ItemStack.m_150942_(here, stack) && here.m_41613_() < here.m_41741_()) {
                int move = Math.min(stack.m_41613_(), here.m_41741_() - here.m_41613_());
                here.m_41769_(move);
                stack.m_41774_(move);
            }
        }
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                int move = Math.min(stack.m_41613_(), stack.m_41741_());
                ItemStack put = stack.m_41777_();
                put.m_41764_(move);
                f_35974_.set(i, put);
                stack.m_41774_(move);
            }
        }
        // The host returns true once any part was added, and empties the stack in creative mode;
        // this stub returns true only when nothing is left.
        return stack.m_41619_();
    }

    @Override
    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    @Override
    public boolean m_7983_() {
        for (List<ItemStack> c : compartments()) for (ItemStack s : c) if (!s.m_41619_()) return false;
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        for (List<ItemStack> c : compartments()) {
            if (slot < c.size()) return slot >= 0 ? c.get(slot) : ItemStack.f_41583_;
            slot -= c.size();
        }
        return ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        for (List<ItemStack> c : compartments()) {
            if (slot < c.size()) {
                c.set(slot, stack);
                return;
            }
            slot -= c.size();
        }
    }

    @Override
    public ItemStack m_7407_(int slot, int n) {
        ItemStack here = m_8020_(slot);
        if (here.m_41619_() || n <= 0) return ItemStack.f_41583_;
        ItemStack taken = here.m_41777_();
        taken.m_41764_(Math.min(n, here.m_41613_()));
        here.m_41774_(taken.m_41613_());
        if (here.m_41619_()) m_6836_(slot, ItemStack.f_41583_);
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack here = m_8020_(slot);
        m_6836_(slot, ItemStack.f_41583_);
        return here;
    }

    @Override
    public void m_6596_() {
        // The inventory is saved with its player; nothing else listens for changes.
    }

    @Override
    public boolean m_6542_(Player player) {
        // The host accepts any player who is not removed and is within 8 blocks of the owner, but
        // this stub accepts only the owner.
        return player == f_35978_;
    }

    @Override
    public void m_6211_() {
        for (List<ItemStack> c : compartments()) Collections.fill(c, ItemStack.f_41583_);
    }

    /** m_36026_: save, the filled slots (main 0-35, armour 100-103, offhand 150). */
    public ListTag m_36026_(ListTag out) {
        write(out, f_35974_, 0);
        write(out, f_35975_, 100);
        write(out, f_35976_, 150);
        return out;
    }

    private static void write(ListTag out, List<ItemStack> c, int base) {
        for (int i = 0; i < c.size(); i++) {
            if (c.get(i).m_41619_()) continue;
            CompoundTag t = c.get(i).m_41739_(new CompoundTag());
            t.m_128344_("Slot", (byte) (base + i));
            out.add(t);
        }
    }

    /** m_36035_: load. */
    public void m_36035_(ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            int slot = t.m_128445_("Slot") & 255;
            ItemStack stack = ItemStack.m_41712_(t);
            if (slot < f_35974_.size()) f_35974_.set(slot, stack);
            else if (slot >= 100 && slot < 100 + f_35975_.size()) f_35975_.set(slot - 100, stack);
            else if (slot >= 150 && slot < 150 + f_35976_.size()) f_35976_.set(slot - 150, stack);
        }
    }
}
