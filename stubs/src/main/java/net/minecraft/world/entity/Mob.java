// Stand-in for the host's mob: a living entity with a target, goals and persistence; no AI runs.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public abstract class Mob extends LivingEntity {
    /** f_21345_: goalSelector (the suite reads it by this name). */
    protected final GoalSelector f_21345_ = new GoalSelector();
    private final PathNavigation navigation = new PathNavigation();
    @Nullable
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** m_5448_: getTarget. */
    @Nullable
    public LivingEntity m_5448_() {
        return target;
    }

    /** m_6710_: setTarget. */
    public void m_6710_(@Nullable LivingEntity t) {
        target = t;
    }

    /** m_21530_: setPersistenceRequired. */
    public void m_21530_() {
        persistenceRequired = true;
    }

    /** m_21532_: isPersistenceRequired. */
    public boolean m_21532_() {
        return persistenceRequired;
    }

    /** m_21525_: isNoAi. */
    public boolean m_21525_() {
        return noAi;
    }

    /** m_21573_: getNavigation. */
    public PathNavigation m_21573_() {
        return navigation;
    }

    /** m_6518_: finalizeSpawn, the mob's setup when it first appears; a plain mob keeps the group data. */
    @Nullable
    public SpawnGroupData m_6518_(ServerLevel level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData groupData, @Nullable CompoundTag tag) {
        return groupData;
    }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        if (noAi) tag.m_128379_("NoAI", true);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        persistenceRequired = tag.m_128471_("PersistenceRequired");
        noAi = tag.m_128471_("NoAI");
    }
}
