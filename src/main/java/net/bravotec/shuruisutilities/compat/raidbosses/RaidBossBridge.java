package net.bravotec.shuruisutilities.compat.raidbosses;

import net.minecraft.world.entity.LivingEntity;

/** Whether an entity is a raid boss of the raid add-on, which tags the bosses it spawns. */
public final class RaidBossBridge {

    /** Entity tag the raid add-on puts on its bosses. */
    public static final String BOSS_TAG = "srb_raid_boss";

    private RaidBossBridge() {
    }

    public static boolean isRaidBoss(LivingEntity entity) {
        return entity != null && entity.m_19880_().contains(BOSS_TAG);
    }
}
