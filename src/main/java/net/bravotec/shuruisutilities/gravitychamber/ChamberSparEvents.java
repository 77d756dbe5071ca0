package net.bravotec.shuruisutilities.gravitychamber;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge game-bus bridge for chamber sparring: starts and clears the manager with
 * the server, ticks sessions, ends a session on logout, keeps the sparring player
 * from dying, credits the player's damage to the dummy, and turns the dummy's
 * death into a win.
 */
@Mod.EventBusSubscriber
public final class ChamberSparEvents {
	private ChamberSparEvents() {
	}

	@SubscribeEvent
	public static void onServerStarted(ServerStartedEvent e) {
		ChamberSparManager.init(e.getServer());
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent e) {
		ChamberSparManager.clearAll();
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent e) {
		// The tick event fires in two phases. Only END is used, so sessions are checked once per
		// server tick.
		if (e.side == LogicalSide.SERVER && e.phase == TickEvent.Phase.END) {
			ChamberSparManager.tick();
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
		if (e.getEntity() instanceof ServerPlayer sp) {
			ChamberSparManager.endForPlayer(sp.m_20148_());
		}
	}

	/**
	 * HIGHEST so the clamp and the damage credit see the amount before later handlers change it.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingHurt(LivingHurtEvent e) {
		if (e.getEntity() instanceof ServerPlayer player) {
			// Player is the victim: a blow from THIS session's dummy always leaves at least 1 HP.
			ChamberSparManager.Session s = ChamberSparManager.sessionForPlayer(player.m_20148_());
			if (s != null && e.getSource().m_7639_() == s.dummy) {
				float health = player.m_21223_();
				if (health - e.getAmount() < 1f) {
					// Example: at 5 HP, a 10 damage blow becomes 4 and leaves 1 HP. At 1 HP or
					// less the blow becomes 0.
					e.setAmount(Math.max(0f, health - 1f));
				}
			}
			// A player victim never reaches the dummy branch.
			return;
		}
		if (e.getEntity() instanceof ChamberSparEntity dummy) {
			// Dummy is the victim: credit the player's damage for TP and the idle timeout.
			ChamberSparManager.Session s = ChamberSparManager.sessionForDummy(dummy.m_20148_());
			if (s != null && e.getSource().m_7639_() instanceof ServerPlayer attacker
					&& attacker.m_20148_().equals(s.playerId)) {
				// Credit at most the health the dummy still has.
				double effective = Math.min(e.getAmount(), Math.max(0f, dummy.m_21223_()));
				ChamberSparManager.notePlayerDamage(attacker.m_20148_(), effective);
			}
		}
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent e) {
		if (e.getEntity() instanceof ServerPlayer player && ChamberSparManager.isPlayerInSpar(player.m_20148_())) {
			// A sparring player never dies: hold them at 1 HP; the manager's tick then ends the spar.
			e.setCanceled(true);
			player.m_21153_(1f);
			return;
		}
		if (e.getEntity() instanceof ChamberSparEntity dummy) {
			ChamberSparManager.Session s = ChamberSparManager.sessionForDummy(dummy.m_20148_());
			if (s != null) {
				// A session's dummy never dies through the normal path. It is discarded by the
				// manager, and the spar counts as a player win. A dummy with no session dies
				// normally.
				e.setCanceled(true);
				ChamberSparManager.onDummyDefeated(s);
			}
		}
	}
}
