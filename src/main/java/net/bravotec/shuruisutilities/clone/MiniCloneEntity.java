/*
 * Declares and registers the mini clone entity type and counts its lifetime down by one each tick,
 * removing the clone when it reaches zero. The count is saved under "Lifetime" with the entity, so
 * a reloaded clone resumes where it stopped. MiniClone.reapplyGreenOutline reads the same count to
 * size the clone's glow.
 */
package net.bravotec.shuruisutilities.clone;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

/** A player's small temporary clone: it follows its owner and vanishes when its lifetime runs out. */
public class MiniCloneEntity extends TamableAnimal {

    /**
     * Registration runs when this class is first loaded; the hitbox is 0.45 wide and 0.9 tall.
     */
    public static final EntityType<MiniCloneEntity> TYPE = Registry.m_122965_(BuiltInRegistries.f_256780_,
            new ResourceLocation("dmz_ragnarok", "mini_clone"),
            EntityType.Builder.m_20704_(MiniCloneEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.45F, 0.9F).m_20712_("mini_clone"));

    /** A clone lasts a minute and a half unless told otherwise. */
    public static final long DEFAULT_LIFETIME_TICKS = 1800L;

    private long remainingLifetimeTicks = DEFAULT_LIFETIME_TICKS;

    public MiniCloneEntity(EntityType<? extends MiniCloneEntity> type, Level level) {
        super(type, level);
    }

    public long getRemainingLifetimeTicks() {
        return remainingLifetimeTicks;
    }

    public void setRemainingLifetimeTicks(long ticks) {
        remainingLifetimeTicks = ticks;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Decrementing first means a clone with 1 tick left drops to 0 and is removed on that same
        // tick.
        if (--remainingLifetimeTicks <= 0) m_146870_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128356_("Lifetime", remainingLifetimeTicks);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A tag without the key keeps the 1800-tick default.
        if (tag.m_128441_("Lifetime")) remainingLifetimeTicks = tag.m_128454_("Lifetime");
    }

    @Override
    public AgeableMob m_142606_(ServerLevel level, AgeableMob otherParent) {
        // Returning null means no offspring comes from breeding.
        return null;
    }
}
