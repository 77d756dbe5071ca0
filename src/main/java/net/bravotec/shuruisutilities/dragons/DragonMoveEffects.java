package net.bravotec.shuruisutilities.dragons;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/** Rules of the dragon techniques that depend on who they hit. */
public final class DragonMoveEffects {

    private DragonMoveEffects() {
    }

    /** Shadow dragons void the shadow dragon techniques, being their source. */
    public static boolean isImmuneShadowDragon(LivingEntity target) {
        return target != null && EntityType.m_20613_(target.m_6095_()).m_135815_().contains("shadow_dragon");
    }
}
