package net.bravotec.shuruisutilities.gravitychamber;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Opens the gravity chamber when a player sneak-right-clicks it with the main
 * hand. The event is canceled with a SUCCESS result so no other block
 * interaction runs.
 */
@Mod.EventBusSubscriber
public final class ChamberInteractEvents {
	private ChamberInteractEvents() {
	}

	/**
	 * A handler that cancels this event earlier stops this one from running, since it does not
	 * receive canceled events. Running last lets every other handler act first.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock e) {
		// Only sneaking + main hand opens the chamber; everything else passes through.
		if (!e.getEntity().m_6144_() || e.getHand() != InteractionHand.MAIN_HAND) {
			return;
		}
		if (!(e.getLevel().m_8055_(e.getPos())
				.m_60734_() instanceof GuildGravityChamberBlock)) {
			return;
		}
		// The cancel applies on both sides, so the client also skips its own block use. Only the
		// server side goes on to open the chamber.
		e.setCanceled(true);
		e.setCancellationResult(InteractionResult.SUCCESS);
		if (e.getEntity() instanceof ServerPlayer sp) {
			GuildGravityChamberBlock.open(sp, e.getLevel(), e.getPos(), true);
		}
	}
}
