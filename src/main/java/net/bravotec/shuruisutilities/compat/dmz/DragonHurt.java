package net.bravotec.shuruisutilities.compat.dmz;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Deals technique damage as the casting player's attack, so kills and protections credit the caster. */
public final class DragonHurt {

    private DragonHurt() {
    }

    public static void hurt(ServerPlayer caster, LivingEntity victim, float amount) {
        if (victim == null || !victim.m_6084_() || amount <= 0.0F) return;
        victim.m_6469_(victim.m_269291_().m_269075_(caster), amount);
    }
}
