package net.bravotec.shuruisutilities.commands.player;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.bravotec.dev.sdu.diagnostics.HitDiagnostics;
import net.bravotec.shuruisutilities.util.PlayerUtil;
import net.bravotec.shuruisutilities.util.events.ServerEventHandler;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

/**
 * Freeze state lives in the player's persisted tag, so it survives logout and, through
 * playerClone, death. Only the notice cooldown is held in memory.
 */
public final class FreezeManager extends ServerEventHandler {

	private static final String TAG_FROZEN = "sufreeze";
	private static final String TAG_X = "sufreezeX";
	private static final String TAG_Y = "sufreezeY";
	private static final String TAG_Z = "sufreezeZ";
	/** Dimension resource-location string the freeze anchor belongs to. */
	private static final String TAG_DIM = "sufreezeDim";

	/** Distance (blocks) a frozen player may drift from the anchor before being corrected. */
	private static final double DRIFT_TOLERANCE = 0.05;

	/** Cooldown between repeated "you're frozen" notices per player, in ms. */
	private static final long NOTICE_INTERVAL_MILLIS = 2000;
	/**
	 * Keyed by UUID. Entries are removed only on unfreeze, not on logout.
	 */
	private static final Map<UUID, Long> lastNotice = new HashMap<>();

	/** True while the player carries the server-side freeze flag. */
	public static boolean isFrozen(Player player) {
		return player != null && PlayerUtil.getPersistedTag(player, false).m_128471_(TAG_FROZEN);
	}

	/** Apply or lift a freeze. Freezing anchors the player at their current position and dimension. */
	public static void setFrozen(ServerPlayer player, boolean frozen) {
		if (player == null) return;
		var tag = PlayerUtil.getPersistedTag(player, true);
		if (frozen) {
			tag.m_128379_(TAG_FROZEN, true);
			var pos = player.m_20182_();
			tag.m_128347_(TAG_X, pos.f_82479_);
			tag.m_128347_(TAG_Y, pos.f_82480_);
			tag.m_128347_(TAG_Z, pos.f_82481_);
			// The dimension is stored as a string so playerTick can tell when the player has
			// changed dimension.
			tag.m_128359_(TAG_DIM, player.m_9236_().m_46472_().m_135782_().toString());
			hold(player);
			ChatOutputHandler.chatWarning(player, "You have been frozen by staff. Logging out will not release you.");
		} else {
			tag.m_128473_(TAG_FROZEN);
			tag.m_128473_(TAG_X);
			tag.m_128473_(TAG_Y);
			tag.m_128473_(TAG_Z);
			tag.m_128473_(TAG_DIM);
			// This reverts the flag that hold sets. Velocity and the float field hold zeroes are
			// not restored.
			player.m_20242_(false);
			lastNotice.remove(player.m_20148_());
			ChatOutputHandler.chatConfirmation(player, "You have been unfrozen.");
		}
	}

	/** Frozen anchor, or null when nothing usable is stored. */
	private static Vec3 anchor(Player player) {
		var tag = PlayerUtil.getPersistedTag(player, false);
		// Only X is checked, because every write stores X, Y and Z together.
		if (!tag.m_128441_(TAG_X)) return null;
		return new Vec3(tag.m_128459_(TAG_X), tag.m_128459_(TAG_Y), tag.m_128459_(TAG_Z));
	}

	/**
	 * Called every tick while frozen, so motion and the float field never build up between
	 * corrections.
	 */
	private static void hold(ServerPlayer player) {
		player.m_20256_(Vec3.f_82478_);
		player.m_20242_(true);
		player.f_19789_ = 0f;
	}

	/**
	 * Anchor the frozen player in place. Runs at end-of-tick so knockback or pulls a
	 * tick may have delivered are corrected here, before the next tick's logic.
	 */
	@SubscribeEvent
	public void playerTick(TickEvent.PlayerTickEvent event) {
		// Player ticks fire in both phases; acting only on END avoids doing the work twice.
		if (event.phase != TickEvent.Phase.END) return;
		if (!(event.player instanceof ServerPlayer player) || !isFrozen(player)) return;

		hold(player);

		// The tag is created if missing, since the anchor may be rewritten below.
		var tag = PlayerUtil.getPersistedTag(player, true);
		var anchor = anchor(player);
		var anchorDim = tag.m_128441_(TAG_DIM) ? tag.m_128461_(TAG_DIM) : null;
		var currentDim = player.m_9236_().m_46472_().m_135782_().toString();

		// Refresh the anchor when it was never set, or when the player is now in a
		// different dimension, instead of teleporting them back across it.
		if (anchor == null || anchorDim == null || !anchorDim.equals(currentDim)) {
			var pos = player.m_20182_();
			tag.m_128347_(TAG_X, pos.f_82479_);
			tag.m_128347_(TAG_Y, pos.f_82480_);
			tag.m_128347_(TAG_Z, pos.f_82481_);
			tag.m_128359_(TAG_DIM, currentDim);
			// No correction happens on the tick the anchor is refreshed.
			return;
		}

		// Comparing squared distance to squared tolerance avoids a square root: 0.05 blocks
		// becomes 0.0025.
		var drift = player.m_20182_().m_82557_(anchor);
		if (drift > DRIFT_TOLERANCE * DRIFT_TOLERANCE) {
			// Current yaw and pitch are passed back, so a frozen player can still look around.
			player.f_8906_.m_9774_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_,
					player.m_146908_(), player.m_146909_());
		}
	}

	/** Hold a frozen player again as soon as they log back in. */
	@SubscribeEvent
	public void playerLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && isFrozen(player)) {
			hold(player);
		}
	}

	/** Clones the frozen flag (and anchor) across death so a respawn cannot drop the freeze. */
	@SubscribeEvent
	public void playerClone(PlayerEvent.Clone event) {
		// Only death clones are copied here.
		if (!event.isWasDeath()) return;
		var old = PlayerUtil.getPersistedTag(event.getOriginal(), false);
		if (!old.m_128471_(TAG_FROZEN)) return;
		var fresh = PlayerUtil.getPersistedTag(event.getEntity(), true);
		fresh.m_128379_(TAG_FROZEN, true);
		// Without a stored X the anchor is skipped, and playerTick sets one at the respawn
		// position. A respawn in another dimension also gets a fresh anchor rather than a teleport
		// back.
		if (old.m_128441_(TAG_X)) {
			fresh.m_128347_(TAG_X, old.m_128459_(TAG_X));
			fresh.m_128347_(TAG_Y, old.m_128459_(TAG_Y));
			fresh.m_128347_(TAG_Z, old.m_128459_(TAG_Z));
			if (old.m_128441_(TAG_DIM)) fresh.m_128359_(TAG_DIM, old.m_128461_(TAG_DIM));
		}
	}

	// Block and item interaction canceling. Entity interaction, attacks, block
	// breaking and placing, dropping and pickup are handled below.
	@SubscribeEvent
	public void leftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
		if (blocked(event.getEntity())) event.setCanceled(true);
	}

	@SubscribeEvent
	public void rightClickBlock(PlayerInteractEvent.RightClickBlock event) {
		if (blocked(event.getEntity())) event.setCanceled(true);
	}

	@SubscribeEvent
	public void rightClickItem(PlayerInteractEvent.RightClickItem event) {
		if (blocked(event.getEntity())) event.setCanceled(true);
	}

	/** Right-clicking any entity: mobs, villagers, other players, item frames. */
	@SubscribeEvent
	public void entityInteract(PlayerInteractEvent.EntityInteract event) {
		if (blocked(event.getEntity())) event.setCanceled(true);
	}

	@SubscribeEvent
	public void entityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
		if (blocked(event.getEntity())) event.setCanceled(true);
	}

	/** Attacking anything at all, including other players and armor stands. */
	@SubscribeEvent
	public void attackEntity(AttackEntityEvent event) {
		if (blocked(event.getEntity())) {
			HitDiagnostics.denied(event.getEntity(), event.getTarget(),
					"FreezeManager", "attackEntity", "staff-freeze",
					"attacker is frozen by staff (/freeze); every attack they make is refused");
			event.setCanceled(true);
		}
	}

	/** Breaking blocks. */
	@SubscribeEvent
	public void breakBlock(BlockEvent.BreakEvent event) {
		if (blocked(event.getPlayer())) event.setCanceled(true);
	}

	/** Placing blocks; only placements by a player are checked. */
	@SubscribeEvent
	public void placeBlock(BlockEvent.EntityPlaceEvent event) {
		if (event.getEntity() instanceof Player player && blocked(player)) event.setCanceled(true);
	}

	/**
	 * Dropping items. The stack has already left the inventory when the event fires,
	 * so we cancel the drop and give the stack back manually.
	 */
	@SubscribeEvent
	public void itemToss(ItemTossEvent event) {
		Player player = event.getPlayer();
		if (!blocked(player)) return;
		event.setCanceled(true);
		// Put the tossed stack back, then resync the open menu so the client shows it.
		player.m_150109_().m_36054_(event.getEntity().m_32055_());
		player.f_36096_.m_38946_();
	}

	/** Picking items up. */
	@SubscribeEvent
	public void itemPickup(EntityItemPickupEvent event) {
		if (blocked(event.getEntity())) event.setCanceled(true);
	}

	/**
	 * Returns true for a frozen player, rate-limiting the on-screen notice so a
	 * held mouse button does not spam it every tick.
	 */
	private static boolean blocked(Player player) {
		// Players that are not ServerPlayer are never blocked.
		if (!(player instanceof ServerPlayer) || !isFrozen(player)) return false;
		long now = System.currentTimeMillis();
		Long last = lastNotice.get(player.m_20148_());
		// The cooldown is shared across all blocked actions. With actions at 0, 1500 and 2100 ms,
		// notices go out at 0 and 2100.
		if (last == null || now - last >= NOTICE_INTERVAL_MILLIS) {
			lastNotice.put(player.m_20148_(), now);
			ChatOutputHandler.chatWarning(player, "You are frozen and cannot interact with the world.");
		}
		// The action is still blocked when the notice is suppressed.
		return true;
	}
}
