package net.bravotec.shuruisutilities.compat.dmz;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

/** Ki projectiles still held in the caster's hands: tagged while charging, released when thrown. */
public final class ChargingProjectile {

    /** Persistent-data flag of a projectile that is still charging. */
    public static final String TAG_CHARGING = "su_charging";

    private ChargingProjectile() {
    }

    public static boolean isStillCharging(Entity projectile) {
        return projectile != null && projectile.getPersistentData().m_128471_(TAG_CHARGING);
    }

    /** Removes the charging projectiles the player holds, so a new move does not throw a stale one. */
    public static void discardChargingFor(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        for (Projectile p : level.m_6443_(Projectile.class, player.m_20191_().m_82400_(16.0D),
                p -> p.m_19749_() == player && isStillCharging(p))) {
            p.m_146870_();
        }
    }
}
