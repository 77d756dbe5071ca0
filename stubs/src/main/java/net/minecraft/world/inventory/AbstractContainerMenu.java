// Stand-in for the host's open menu: an id, a kind and its slots.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractContainerMenu {
    /** f_38839_: slots. */
    public final List<Slot> f_38839_ = new ArrayList<>();
    /** f_38840_: containerId. */
    public final int f_38840_;
    @Nullable
    private final MenuType<?> menuType;
    private final List<ItemStack> lastSlots = new ArrayList<>();

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    /** m_6772_: getType. */
    @Nullable
    public MenuType<?> m_6772_() {
        return menuType;
    }

    /** m_38897_: addSlot. */
    protected Slot m_38897_(Slot slot) {
        f_38839_.add(slot);
        lastSlots.add(ItemStack.f_41583_);
        return slot;
    }

    /** m_38946_: broadcastChanges; notes which slots changed since the last call. */
    public void m_38946_() {
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack now = f_38839_.get(i).m_7993_();
            if (!ItemStack.m_150942_(now, lastSlots.get(i)) || now.m_41613_() != lastSlots.get(i).m_41613_()) {
                lastSlots.set(i, now.m_41777_());
            }
        }
    }

    /** m_7648_: quickMoveStack (shift-click). */
    public abstract ItemStack m_7648_(Player player, int index);

    /** m_6875_: stillValid. */
    public abstract boolean m_6875_(Player player);
}
