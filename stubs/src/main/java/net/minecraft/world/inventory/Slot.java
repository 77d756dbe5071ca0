// Stand-in for the host's menu slot: one container slot at a screen position.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    /** f_40218_: container. */
    public final Container f_40218_;
    private final int slot;
    /** f_40220_: x, f_40221_: y on the screen. */
    public final int f_40220_;
    public final int f_40221_;

    public Slot(Container container, int slot, int x, int y) {
        this.f_40218_ = container;
        this.slot = slot;
        this.f_40220_ = x;
        this.f_40221_ = y;
    }

    /** m_7993_: getItem. */
    public ItemStack m_7993_() {
        return f_40218_.m_8020_(slot);
    }

    /** m_5857_: mayPlace. */
    public boolean m_5857_(ItemStack stack) {
        return true;
    }

    /** m_8010_: mayPickup. */
    public boolean m_8010_(Player player) {
        return true;
    }
}
