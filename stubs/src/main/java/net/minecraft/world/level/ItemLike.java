// Stand-in for the host's "something that stands for an item" (items and blocks).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    /** m_5456_: asItem. */
    Item m_5456_();
}
