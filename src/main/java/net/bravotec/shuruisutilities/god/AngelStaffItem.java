package net.bravotec.shuruisutilities.god;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The angel's staff: a ki weapon whose hits deal clawlance ki damage (see {@link KiWeaponCombat}). */
public class AngelStaffItem extends Item {

    public AngelStaffItem(Properties properties) {
        super(properties);
    }

    public static boolean isStaff(ItemStack stack) {
        return stack != null && stack.m_41720_() instanceof AngelStaffItem;
    }
}
