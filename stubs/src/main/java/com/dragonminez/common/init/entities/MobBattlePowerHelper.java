// Stand-in for DragonMineZ's battle power of ordinary mobs.
package com.dragonminez.common.init.entities;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Gives every mob a battle power on the same scale as a player's. */
public final class MobBattlePowerHelper {

    private MobBattlePowerHelper() {}

    /** What a hit from the mob deals times the health behind it, as a player's battle power is reckoned. */
    public static double calculate(Mob mob) {
        AttributeInstance attack = mob.m_21051_(Attributes.f_22281_);
        double damage = attack == null ? 0.0 : attack.m_22135_();
        return damage * mob.m_21233_();
    }
}
