package net.bravotec.shuruisutilities.senzu;

import net.minecraft.world.item.Item;

/** A senzu bean: the healing item that spars refuse while they last. */
public class BeanItem extends Item {
    public BeanItem(Properties properties) {
        super(properties);
    }
}
