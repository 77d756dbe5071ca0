package net.bravotec.shuruisutilities.god;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.bravotec.shuruisutilities.compat.dmz.ChargingProjectile;
import net.bravotec.shuruisutilities.energy.EnergyKind;
import net.bravotec.shuruisutilities.energy.EnergyManager;

/**
 * Decides whether a projectile passes through a clash instead of being destroyed by it.
 *
 * <p>A projectile thrown by a player with destruction energy bypasses clashes if the owner
 * can spend all of that energy on it. The decision is made once per projectile and latched
 * in its persistent data: a bypassing projectile keeps bypassing, and a refused one never
 * asks again.
 */
public final class ClashBypass {
    private ClashBypass() {
    }

    private static final String TAG_BYPASSED = "rg_clash_bypass";
    private static final String TAG_CHECKED = "rg_clash_bypass_checked";

    /**
     * Does this projectile survive this particular clash? Only the first answer ever matters:
     * a wave that is exempt once is exempt for good, and a wave that is refused stays ordinary.
     */
    public static boolean shouldBypass(Entity projectile, Entity owner) {
        if (projectile == null)
            return false;
        try {
            CompoundTag data = projectile.getPersistentData();
            // The bypass latch is read first, so an exempt projectile never spends energy again.
            if (data.m_128471_(TAG_BYPASSED))
                return true;
            if (data.m_128471_(TAG_CHECKED))
                return false;
            // Decide only once the projectile has finished charging.
            if (ChargingProjectile.isStillCharging(projectile))
                return false;
            // Non-player owners are refused for good.
            if (!(owner instanceof ServerPlayer god)) {
                data.m_128379_(TAG_CHECKED, true);
                return false;
            }
            if (!EnergyManager.hasAccess(god, EnergyKind.DESTRUCTION)) {
                data.m_128379_(TAG_CHECKED, true);
                return false;
            }
            // Reached only with access, so a refused projectile never drains the pool. Energy is
            // spent at most once per projectile because of the latch.
            if (!EnergyManager.spendAll(god, EnergyKind.DESTRUCTION)) {
                // Nothing to spend, so the clash goes as usual.
                data.m_128379_(TAG_CHECKED, true);
                return false;
            }
            // Latched only after the spend succeeds.
            data.m_128379_(TAG_BYPASSED, true);
            god.m_5661_(Component.m_237113_("Destruction overwhelms the clash."), true);
            return true;
        } catch (Throwable ignored) {
            return false; // any failure leaves the clash as it is
        }
    }
}
