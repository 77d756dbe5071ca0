package net.bravotec.shuruisutilities.protection;

import java.util.Locale;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;

/**
 * The kind of a living entity. Besides the node of the entity itself, hurting it needs the node of
 * its kind, so one entry can guard every hostile mob, every pet or every farm animal.
 */
public enum MobType {
    HOSTILE,
    TAMED,
    PASSIVE,
    UNKNOWN;

    public static MobType getMobType(LivingEntity entity) {
        if (entity instanceof Enemy) {
            return HOSTILE;
        }
        // An animal counts as a pet only once somebody owns it.
        if (entity instanceof TamableAnimal tamable && tamable.m_21805_() != null) {
            return TAMED;
        }
        return entity instanceof Animal ? PASSIVE : UNKNOWN;
    }

    /** The node that allows hurting this kind, under the same {@code su.protection.damageto} root as the entity nodes. */
    public String getDamageToPermission() {
        return ProtectionEventHandler.PERM_DAMAGE_TO + "." + name().toLowerCase(Locale.ROOT);
    }
}
