// Stand-in for the host's tamable animal: an owner and whether it was told to sit.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

import java.util.UUID;

/**
 * Owner and sitting change here only by loading a save; the host's class also sets them through
 * taming and sit orders.
 */
public abstract class TamableAnimal extends Animal {
    @Nullable
    private UUID owner;
    private boolean orderedToSit;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /** m_21805_: getOwnerUUID. */
    @Nullable
    public UUID m_21805_() {
        return owner;
    }

    /** m_21827_: isOrderedToSit. */
    public boolean m_21827_() {
        return orderedToSit;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128379_("Sitting", orderedToSit);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        orderedToSit = tag.m_128471_("Sitting");
    }
}
