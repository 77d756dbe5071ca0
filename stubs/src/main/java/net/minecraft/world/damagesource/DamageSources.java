// Stand-in for the host's damage source factory.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.player.Player;

public class DamageSources {
    /** m_269075_: playerAttack. */
    public DamageSource m_269075_(Player attacker) {
        return new DamageSource("player", attacker, false);
    }

    /** m_269425_: genericKill, which nothing is immune to. */
    public DamageSource m_269425_() {
        return new DamageSource("genericKill", null, true);
    }
}
