/*
 * Controls whom region NPCs, marked by a su_npcregion tag in persistent data, may fight.
 * onChangeTarget filters retargeting by the SuNpcBehavior value, and onLivingAttack stops region
 * NPCs from attacking each other. onLivingHurt spreads a player's hit to nearby region NPCs by
 * writing a timed provocation and setting the player as target. isProvokedBy reads that
 * provocation back and lets the provoker through the target filter until it expires. For higher
 * behavior values, battle power from the compat layers decides whether a player may be picked
 * unprompted.
 */
package net.bravotec.shuruisutilities.npcregion;

import com.dragonminez.common.init.entities.MobBattlePowerHelper;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.stats.StatsData;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.bravotec.shuruisutilities.compat.DmzBridge;
import net.bravotec.shuruisutilities.compat.customnpcs.CnpcCombat;
import net.bravotec.shuruisutilities.core.SUConfig;
import net.bravotec.shuruisutilities.util.events.ServerEventHandler;

public class NpcRegionBehavior extends ServerEventHandler {

	/**
	 * With a hit at tick 1000, pack mates stay provoked until tick 1400, and the victim's next
	 * pack scan is allowed at tick 1020.
	 */
	private static final int PACK_AGGRO_TICKS = 400;
	private static final int PACK_SCAN_COOLDOWN = 20;
	private static final double PACK_NOTICE_RANGE = 8.0;

	@SubscribeEvent
	public void onChangeTarget(LivingChangeTargetEvent event) {
		if (!(event.getEntity() instanceof Mob mob)) return;
		CompoundTag pd = mob.getPersistentData();
		if (!pd.m_128441_("SuNpcBehavior")) return;

		int behavior = pd.m_128451_("SuNpcBehavior");
		LivingEntity newTarget = event.getNewTarget();

		// A live provocation by this player overrides every behavior value, including 2 and 3,
		// which otherwise cancel every target change.
		if (newTarget instanceof Player provoker && isProvokedBy(mob, provoker)) return;

		// At 5 and above, non-player targets always pass. A player passes only as the last
		// attacker, the current target or within the battle-power band.
		if (behavior >= 5) {
			if (newTarget instanceof Player player) {
				boolean allowed = newTarget == mob.m_21188_()
						|| newTarget == mob.m_5448_()
						|| allowUnpromptedTarget(mob, player);
				if (!allowed) event.setCanceled(true);
			}
			return;
		}

		if (behavior == 2 || behavior == 3) {
			event.setCanceled(true);
			return;
		}
		// Other values only allow clearing the target or switching to the entity returned by
		// m_21188_.
		if (newTarget != null && newTarget != mob.m_21188_()) event.setCanceled(true);
	}

	@SubscribeEvent
	public void onLivingAttack(LivingAttackEvent event) {
		if (!isRegionNpc(event.getEntity())) return;
		DamageSource source = event.getSource();
		Entity attacker = source == null ? null : source.m_7639_();
		if (attacker == null) return;
		if (isRegionNpc(attacker)) event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public void onLivingHurt(LivingHurtEvent event) {
		LivingEntity victim = event.getEntity();
		if (!isRegionNpc(victim)) return;
		Entity raw = event.getSource() == null ? null : event.getSource().m_7639_();
		if (!(raw instanceof Player player)) return;
		if (player.m_5833_() || player.m_7500_()) return;

		Level level = victim.m_9236_();
		if (level.f_46443_) return;
		long now = level.m_46467_();

		CompoundTag vpd = victim.getPersistentData();
		// A given victim triggers a scan at most once per cooldown window, so rapid hits don't
		// re-query the area each time.
		if (now < vpd.m_128454_("su_npcr_packq_until")) return;
		vpd.m_128356_("su_npcr_packq_until", now + PACK_SCAN_COOLDOWN);

		long until = now + PACK_AGGRO_TICKS;
		double noticeSqr = PACK_NOTICE_RANGE * PACK_NOTICE_RANGE;
		AABB box = victim.m_20191_().m_82400_(PACK_NOTICE_RANGE);
		List<Mob> pack = level.m_6443_(Mob.class, box,
				m -> m.m_6084_() && isRegionNpc(m) && m.m_20280_(victim) <= noticeSqr);
		for (Mob mate : pack) {
			int behavior = mate.getPersistentData().m_128451_("SuNpcBehavior");
			// These are skipped because a provocation would let them pass onChangeTarget's early
			// provoker check.
			if (behavior == 2 || behavior == 3) continue;
			// The provocation is written before the target is acquired, so isProvokedBy already
			// sees it if that change reaches onChangeTarget.
			provoke(mate, player, until);
			acquire(mate, player);
		}
	}

	private static void provoke(Mob mob, Player player, long until) {
		CompoundTag pd = mob.getPersistentData();
		pd.m_128362_("su_npcr_provoke_by", player.m_20148_());
		pd.m_128356_("su_npcr_provoke_until", until);
	}

	private static void acquire(Mob mob, Player player) {
		if (CnpcCombat.provoke(mob, player)) return;
		mob.m_6710_(player);
	}

	public static boolean isProvokedBy(Mob mob, Player player) {
		if (mob == null || player == null) return false;
		CompoundTag pd = mob.getPersistentData();
		// Compared against the same level clock that onLivingHurt used to stamp the expiry.
		if (mob.m_9236_().m_46467_() >= pd.m_128454_("su_npcr_provoke_until")) return false;
		if (!pd.m_128403_("su_npcr_provoke_by")) return false;
		UUID by = pd.m_128342_("su_npcr_provoke_by");
		return by.equals(player.m_20148_());
	}

	private static boolean isRegionNpc(Entity entity) {
		return entity != null && entity.getPersistentData().m_128441_("su_npcregion");
	}

	private static boolean allowUnpromptedTarget(Mob mob, Player player) {
		if (player.m_5833_() || player.m_7500_()) return false;
		double npcBp = npcBattlePower(mob);
		// A zero power, which npcBattlePower also returns on any failure, disables the band and
		// allows the player.
		if (npcBp <= 0.0) return true;
		double fraction = SUConfig.npcRegionAutoAggroBpFraction;
		if (fraction >= 1.0) return true;
		double playerBp = playerBattlePower(player);
		// For example, NPC power 1000 and fraction 0.25 accept players between 750 and 1250
		// inclusive, so a player whose power reads as 0 is rejected here.
		return playerBp >= npcBp * (1.0 - fraction) && playerBp <= npcBp * (1.0 + fraction);
	}

	private static double npcBattlePower(Mob mob) {
		try {
			if (mob instanceof DBSagasEntity saga) {
				int v = saga.getBattlePower();
				// A non-positive saga value falls through to the generic helper.
				if (v > 0) return v;
			}
			return MobBattlePowerHelper.calculate(mob);
		} catch (Throwable t) {
			return 0.0;
		}
	}

	private static double playerBattlePower(Player player) {
		try {
			StatsData stats = DmzBridge.stats(player);
			return stats == null ? 0.0 : stats.getBattlePowerExact();
		} catch (Throwable t) {
			return 0.0;
		}
	}
}
