// Stand-in for the host's armour item.
package net.minecraft.world.item;

public class ArmorItem extends Item {
    public ArmorItem(Properties properties) {
        super(properties.m_41487_(1));
    }
}
