// Stand-in for the host's menu factory with a title.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuProvider {
    /** m_5446_: getDisplayName, the title. */
    Component m_5446_();

    /** m_7208_: createMenu. */
    AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player);
}
