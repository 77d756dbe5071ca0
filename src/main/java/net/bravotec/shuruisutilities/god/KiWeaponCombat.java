/*
 * Runs on each attack event. When a server player hits while holding an angel staff, it looks up
 * the ki-weapon damage under "clawlance" and applies it to a living target as damage from that
 * player.
 */
package net.bravotec.shuruisutilities.god;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.bravotec.shuruisutilities.compat.dmz.KiWeaponStats;

/** Melee hits with the angel staff deal ki-weapon damage (clawlance stats) as
 *  a player attack damage source. */
public final class KiWeaponCombat {
    @SubscribeEvent
    public void onAttack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack held = player.m_21205_();

        if (AngelStaffItem.isStaff(held)) {
            float damage = KiWeaponStats.damageFor(player, "clawlance");
            // A zero or negative result means no extra hit. Targets that are not living get
            // nothing, and the event is left uncancelled either way.
            if (damage <= 0.0f) return;
            if (event.getTarget() instanceof LivingEntity living) {
                living.m_6469_(living.m_269291_().m_269075_(player), damage);
            }
            return;
        }

    }
}
