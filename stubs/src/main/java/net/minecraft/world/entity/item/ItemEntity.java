// Stand-in for the host's dropped item lying in a level.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private boolean noPickUp;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        // The host also gives a newly dropped item a small random motion, but this stub only sets
        // its position.
        m_6027_(x, y, z);
        item = stack;
    }

    /** m_32055_: getItem. */
    public ItemStack m_32055_() {
        return item;
    }

    /** m_32045_: setItem. */
    public void m_32045_(ItemStack stack) {
        item = stack;
    }

    /** m_32062_: setNeverPickUp. */
    public void m_32062_() {
        noPickUp = true;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
        // The host's mark for an item nobody may pick up.
        if (noPickUp) tag.m_128405_("PickupDelay", Short.MAX_VALUE);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        item = ItemStack.m_41712_(tag.m_128469_("Item"));
        noPickUp = tag.m_128451_("PickupDelay") == Short.MAX_VALUE;
    }
}
