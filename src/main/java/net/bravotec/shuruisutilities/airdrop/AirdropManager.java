package net.bravotec.shuruisutilities.airdrop;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.KeyGate;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.npcregion.CustomDrop;
import net.bravotec.shuruisutilities.npcregion.GroundBlocks;
import net.bravotec.shuruisutilities.npcregion.ModuleNpcRegion;
import net.bravotec.shuruisutilities.npcregion.NpcRegion;
import net.bravotec.shuruisutilities.npcregion.NpcRegionManager;
import net.bravotec.shuruisutilities.npcregion.NpcSpawnConfig;
import net.bravotec.shuruisutilities.npcregion.RegionSurfacePicker;
import net.bravotec.shuruisutilities.util.events.ServerEventHandler;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Per-region airdrops, scheduled progressively so they never come in waves.
 *
 * <p>Each airdrop-enabled region has its own random spawn interval (its own min/max minutes) and its own
 * crate loot. The manager keeps an independent "next drop at" time per region; every second it collects
 * the regions whose time has come, drops a crate in one of them, then re-rolls a fresh interval for all
 * of them. Because intervals are randomised per region, drops spread out over time instead of pulsing
 * together. Manage regions (including which ones airdrop and how often) from the NPC region manager.</p>
 *
 * <p>At most one crate is active at a time (first come, first served); new drops are skipped until the
 * active one is resolved. The active drop carries a formatted world announcement and a map marker.</p>
 */
public class AirdropManager extends ServerEventHandler {

	private static final String DEFAULT_ANNOUNCEMENT_WITH_TIER =
			"&6An airdrop has landed at &e{x}, {y}, {z}&6 in &e{region} &7[{tier}]&6! First come, first served!";
	private static final String DEFAULT_ANNOUNCEMENT_NO_TIER =
			"&6An airdrop has landed at &e{x}, {y}, {z}&6 in &e{region}&6! First come, first served!";

	/**
	 * Persisted state saved as airdrop.json. The active coordinates are those of the drop spot,
	 * and after a guard's death those of the revealed chest.
	 */
	public static class AirdropData {
		public AirdropConfig config = new AirdropConfig();
		public boolean active = false;
		public String activeDim = "";
		public int activeX, activeY, activeZ;
		public String activeRegion = "";
		/** True once this drop's guard boss has been spawned (no loot until it is killed). */
		public boolean bossSpawned = false;
		/** True once the guard is dead and the loot chest has been revealed. */
		public boolean bossDefeated = false;
		/** UUID of the guard boss for the active drop (used to check it is still alive). */
		public String bossId = "";
		/** Game tick the active drop landed; used to clear airdrops that stall for too long. */
		public long activeSinceTick = 0;
	}

	private AirdropData data = new AirdropData();

	/** Game tick at which each region next rolls an airdrop ("region name, lowercased" -> tick). */
	private final Map<String, Long> nextDropAt = new HashMap<>();
	/** Airdrop-enabled regions already warned about having no crate loot (warn once each). */
	private final Set<String> warnedNoLoot = new HashSet<>();
	/** True once the one-time global->per-region migration has been attempted this session. */
	private boolean migrated = false;
	/** An active drop is cleared once it has gone this many minutes without being looted/cleared. */
	private static final long STALL_MINUTES = 45L;
	/** Consecutive seconds the tagged guard boss has been missing for the active drop (debounces unloads). */
	private int guardMisses;
	/** Seconds the guard boss must be missing before it is actually respawned (survives chunk unloads). */
	private static final int GUARD_MISSES_BEFORE_RESPAWN = 10;

	private static File saveFile() { return new File(ShuruisUtilities.getSUDirectory(), "airdrop.json"); }

	public void load() {
		AirdropData d = DataManager.load(AirdropData.class, saveFile());
		// If nothing loads, the current state, or its defaults, is kept.
		if (d != null) {
			if (d.config == null) d.config = new AirdropConfig();
			d.config.sanitize();
			data = d;
		}
		nextDropAt.clear();
		warnedNoLoot.clear();
		// The schedule is rebuilt from scratch after a load. Each enabled region rolls a fresh
		// interval on its first tick.
		migrated = false; // migrateIfNeeded converts legacy global settings on a later tick
		// Re-assert the marker only if a drop is still active.
		if (data.active) SduMarkerBridge.set(data.activeDim, data.activeX + 0.5, data.activeY + 0.5, data.activeZ + 0.5);
		LoggingHandler.sulog.info("[Airdrop] Loaded (per-region scheduling; {} legacy loot entrie(s) pending migration)",
				data.config.loot == null ? 0 : data.config.loot.size());
	}

	public void save() { DataManager.save(data, saveFile()); }

	public boolean hasActiveDrop() { return data.active; }

	/** Points the active drop at the renamed region and forgets the old name's schedule. */
	public void onNpcRegionRenamed(String oldName, String newName) {
		if (data.activeRegion != null && data.activeRegion.equalsIgnoreCase(oldName)) {
			data.activeRegion = newName;
			save();
		}
		// Schedule keys are lowercased names. The new name is scheduled afresh on its next tick.
		String oldKey = oldName.toLowerCase(Locale.ROOT);
		nextDropAt.remove(oldKey);
		warnedNoLoot.remove(oldKey);
	}

	/**
	 * Multi-line human status of the active drop and each airdrop-enabled region's next roll, for chat.
	 * "~N min" is approximate - the exact time is rolled at each drop using that region's current
	 * min/max range.
	 */
	public String statusLine() {
		StringBuilder sb = new StringBuilder();
		if (data.active) {
			sb.append("Active airdrop at ").append(data.activeX).append(", ").append(data.activeY)
					.append(", ").append(data.activeZ).append(" (").append(data.activeDim).append(")");
		}
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		long now = server != null ? server.m_129783_().m_46467_() : 0L;
		int enabledCount = 0;
		StringBuilder lines = new StringBuilder();
		for (NpcRegion region : ModuleNpcRegion.getManager().all()) {
			if (!region.airdropEnabled) continue;
			enabledCount++;
			Long due = nextDropAt.get(region.name.toLowerCase(Locale.ROOT));
			String when;
			if (due == null) {
				when = "scheduling…";
			} else {
				// Integer division rounds down. Example: 5000 ticks remaining show as ~4 min. With
				// no server, now is 0 and the full due tick is used.
				long mins = Math.max(0, due - now) / 1200L;
				when = "~" + Math.max(0, mins) + " min";
			}
			lines.append("\n §7- §f").append(region.displayTitle()).append(" §7(").append(when).append(")");
		}
		if (sb.length() > 0) sb.append('\n');
		if (enabledCount == 0) sb.append("No regions have airdrops enabled.");
		else sb.append("Airdrop-enabled region(s): ").append(enabledCount).append(lines);
		return sb.toString();
	}

	@SubscribeEvent
	public void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		// Together with the END-phase check, this runs the logic once every 20 server ticks, about
		// once per second at normal speed.
		if (server == null || server.m_129921_() % 20 != 0) return;
		// Throwable is caught so that a failure here is logged and never escapes into the server
		// tick.
		try { tick(server); } catch (Throwable t) {
			LoggingHandler.sulog.debug("[Airdrop] tick failed: {}", t.toString());
		}
	}

	private void tick(MinecraftServer server) {
		if (!KeyGate.unlocked()) return;
		migrateIfNeeded(server);
		// While a drop is active, no schedule is advanced. Regions that come due meanwhile stay
		// due and compete in the same pass once the drop clears.
		if (data.active) {
			watchChest(server);
			return;
		}
		long now = server.m_129783_().m_46467_();
		RandomSource random = server.m_129783_().f_46441_;

		// Find airdrop-enabled regions whose individual scheduled time has arrived.
		List<NpcRegion> due = new ArrayList<>();
		for (NpcRegion region : ModuleNpcRegion.getManager().all()) {
			if (!region.airdropEnabled) continue;
			String key = region.name.toLowerCase(Locale.ROOT);
			// Clearing the schedule means that, once loot is added, the region starts a full new
			// interval instead of dropping at once.
			if (region.crateLoot == null || region.crateLoot.isEmpty()) {
				// Can't drop without loot; warn once per region, recheck for fresh loot every second.
				if (warnedNoLoot.add(key)) LoggingHandler.sulog
						.debug("[Airdrop] Region '{}' has airdrops enabled but no crate loot - skipping.", region.name);
				nextDropAt.remove(key);
				continue;
			}
			warnedNoLoot.remove(key);
			Long at = nextDropAt.get(key);
			if (at == null) {
				nextDropAt.put(key, now + rollInterval(random, region)); // first observation: schedule
			} else if (now >= at) {
				due.add(region);
			}
		}
		// Drop schedule entries for regions that no longer exist or are no longer enabled.
		nextDropAt.keySet().removeIf(k -> {
			NpcRegion r = ModuleNpcRegion.getManager().get(k);
			return r == null || !r.airdropEnabled;
		});
		if (due.isEmpty()) return;

		// One crate at a time: pick one due region, drop it, and push every due region to its next slot so
		// they never stack (their own randomised interval keeps all drops progressive).
		NpcRegion pick = due.get(random.m_188503_(due.size()));
		// Every due region is rescheduled before the spawn, and the spawn result is not checked. A
		// region whose drop fails to find a spot therefore waits a whole new interval instead of
		// retrying next second.
		for (NpcRegion region : due) nextDropAt.put(region.name.toLowerCase(Locale.ROOT), now + rollInterval(random, region));
		spawnAirdrop(server, pick);
	}

	/** Random interval between the region's min/max minutes, in ticks, with the max never below the min. */
	private static long rollInterval(RandomSource random, NpcRegion region) {
		// The lower bound is at least 1 minute (1200 ticks), so a region never rolls a zero
		// interval and drop every second.
		long min = Math.max(1, region.airdropMinIntervalMinutes) * 60L * 20L;
		long max = Math.max(region.airdropMinIntervalMinutes, region.airdropMaxIntervalMinutes) * 60L * 20L;
		// The +1 lets a fraction just under 1 reach max itself. Example: 10 and 30 minutes give
		// min 12000 and max 36000 ticks, a span of 24001, so the interval falls between 12000 and
		// 36000 ticks. If the max setting is at or below the min, the interval is exactly min.
		return max > min ? min + (long) (random.m_188500_() * (max - min + 1)) : min;
	}

	/**
	 * One-time conversion of the old single global airdrop config (listed regions / global loot) onto the
	 * per-region airdrop fields. Listed regions adopt the global on/minutes; airdrop-enabled regions with
	 * no crate loot adopt the global loot; the global region list and loot are then cleared.
	 */
	private void migrateIfNeeded(MinecraftServer server) {
		if (migrated) return;
		NpcRegionManager mgr = ModuleNpcRegion.getManager();
		if (mgr == null) return; // manager not registered yet; retry next tick
		// Set before the legacy checks, so migration runs at most once per session even when there
		// is nothing to convert. It only waits for the region manager to exist.
		migrated = true;
		boolean hasLegacyRegions = data.config.regions != null && !data.config.regions.isEmpty();
		boolean hasLegacyLoot = data.config.loot != null && !data.config.loot.isEmpty();
		if (!hasLegacyRegions && !hasLegacyLoot) return; // nothing to migrate

		// 1) Listed regions adopt the global on/minutes as their own airdrop settings.
		int converted = 0;
		// Step 1 must run before step 2. Regions it enables are then also eligible to receive the
		// legacy loot.
		if (hasLegacyRegions) {
			for (String name : new ArrayList<>(data.config.regions)) {
				NpcRegion r = mgr.get(name);
				if (r == null) continue; // stale id
				r.airdropEnabled = true;
				r.airdropMinIntervalMinutes = data.config.minIntervalMinutes;
				r.airdropMaxIntervalMinutes = data.config.maxIntervalMinutes;
				r.sanitize();
				converted++;
			}
			data.config.regions.clear();
		}

		// 2) Airdrop regions that have no crate loot pick up the legacy global loot, so nothing is lost.
		List<String> lootReceivers = new ArrayList<>();
		if (hasLegacyLoot) {
			for (NpcRegion r : mgr.all()) {
				if (r == null || !r.airdropEnabled) continue;
				if (r.crateLoot == null || r.crateLoot.isEmpty()) {
					r.crateLoot = new ArrayList<>();
					// Each region gets its own copies, so regions never share the same drop
					// entries. Null entries are skipped.
					for (CustomDrop d : data.config.loot) if (d != null) r.crateLoot.add(d.copy());
					r.sanitize();
					lootReceivers.add(r.name);
				}
			}
			data.config.loot.clear(); // legacy loot consumed (per-region now)
		}

		// Both files are saved, because the legacy lists are cleared here and the regions were
		// changed.
		save();
		mgr.save();
		LoggingHandler.sulog.info("[Airdrop] Migrated {} legacy global region(s) to per-region airdrop scheduling.", converted);
		if (!lootReceivers.isEmpty()) LoggingHandler.sulog
				.info("[Airdrop] Copied legacy global loot into region(s) with no crate loot: {}", lootReceivers);
	}

	private void watchChest(MinecraftServer server) {
		ServerLevel level = levelFor(server, data.activeDim);
		if (level == null) { clearActive(); return; }
		// Clear a drop that has been stuck for too long so the schedule can continue.
		if (stalled(server)) return;
		BlockPos pos = new BlockPos(data.activeX, data.activeY, data.activeZ);
		if (!level.m_46749_(pos)) return; // chunk unloaded; check again later
		// This runs before maybeSpawnCrateBoss so that a guard just declared missing (bossSpawned
		// reset to false) gets its replacement in the same pass.
		checkGuardAlive(level);
		maybeSpawnCrateBoss(level, pos);
		// While the guard phase is pending, the drop stays "active" but no loot is claimable yet.
		if (isGuardPhase()) return;
		BlockEntity be = level.m_7702_(pos);
		if (be instanceof ChestBlockEntity chest) {
			if (chest.m_7983_()) { // looted -> remove the block
				level.m_7471_(pos, false);
				level.m_5594_(null, pos, SoundEvents.f_11747_, SoundSource.BLOCKS, 0.6f, 0.8f);
				clearActive();
			}
		} else {
			clearActive(); // chest was removed externally; don't leave a phantom drop active
		}
	}

	private boolean stalled(MinecraftServer server) {
		long now = server.m_129783_().m_46467_();
		// A zero or negative start, for example in state saved without this field, restarts the
		// clock now instead of clearing the drop at once.
		if (data.activeSinceTick <= 0) { data.activeSinceTick = now; save(); return false; } // tick unknown -> start the clock
		// 45 minutes × 1200 ticks per minute = 54000 ticks.
		if (now - data.activeSinceTick < STALL_MINUTES * 1200L) return false;
		LoggingHandler.sulog.warn("[Airdrop] drop at {}, {}, {} ({}) went {} minutes without being resolved; clearing it so the schedule can continue.",
				data.activeX, data.activeY, data.activeZ, data.activeDim, STALL_MINUTES);
		removeActiveChest(server);
		// Returning true tells watchChest that the state is already cleared and it must stop.
		return true;
	}

	/**
	 * {@code true} while the active drop still holds back its loot: the guard has not been defeated and
	 * the region has a crate boss configured.
	 */
	private boolean isGuardPhase() {
		// If the region is deleted or its boss is disabled mid-drop, this turns false. For a
		// guarded drop no chest exists, so watchChest then clears the drop.
		if (data.bossDefeated) return false; // guard already dead -> loot is claimable
		NpcRegion region = ModuleNpcRegion.getManager().get(data.activeRegion);
		return region != null && region.crateBossEnabled && region.resolveCrateBoss() != null;
	}

	/**
	 * If the active drop is waiting on a guard boss, check the tagged boss is still alive. If it has been
	 * missing for several consecutive checks, mark it unspawned so {@link #maybeSpawnCrateBoss} spawns a
	 * replacement and the drop is never stuck behind nothing.
	 */
	private void checkGuardAlive(ServerLevel level) {
		if (!data.bossSpawned || data.bossDefeated || data.bossId == null || data.bossId.isEmpty()) return;
		Entity boss = null;
		// An unparsable stored id counts as missing, the same as a dead or absent guard.
		try { boss = level.m_8791_(UUID.fromString(data.bossId)); } catch (Throwable ignored) {}
		if (boss != null && boss.m_6084_()) { guardMisses = 0; return; } // present and alive -> fine, reset counter

		// Missing. Only respawn after several consecutive misses, so a briefly unloaded chunk doesn't
		// spawn a duplicate.
		if (++guardMisses < GUARD_MISSES_BEFORE_RESPAWN) return;
		LoggingHandler.sulog.info("[Airdrop] guard boss for the drop at {}, {}, {} is gone without being killed; spawning a replacement.",
				data.activeX, data.activeY, data.activeZ);
		guardMisses = 0;
		data.bossSpawned = false; // allow the next watch tick to spawn a fresh one
		data.bossId = "";
		save();
	}

	/**
	 * Spawns the region's configured guard boss near the dropped crate once its chunk is loaded.
	 * No-op once spawned. The loot is held back until its death (see {@link #onBossDeath}).
	 */
	private void maybeSpawnCrateBoss(ServerLevel level, BlockPos pos) {
		if (data.bossSpawned) return;
		NpcRegion region = ModuleNpcRegion.getManager().get(data.activeRegion);
		if (region == null) return;
		NpcSpawnConfig cfg = region.resolveCrateBoss();
		if (cfg == null) return; // no crate boss -> nothing to spawn
		// Never spawn inside a block: use the crate spot only if an entity can stand there.
		BlockPos spawn = pos;
		if (!canStandAt(level, spawn)) {
			// Look for standing ground around the crate; fall back to just above the crate if none is found.
			BlockPos nearby = findBossPos(level, pos);
			spawn = nearby != null ? nearby : pos.m_7494_();
		}
		// A failed spawn leaves bossSpawned false, so the next watch pass tries again.
		Entity boss = NpcRegionManager.spawnConfigured(level, cfg, spawn, region.name.toLowerCase(Locale.ROOT), -1, false);
		if (boss == null) {
			LoggingHandler.sulog.debug("[Airdrop] region '{}': crate boss failed to spawn at {}, will retry.",
					region.name, spawn);
			return; // may retry next second
		}
		// Only Mob instances can be kept from despawning this way. Other entity types rely on the
		// missing-guard respawn.
		if (boss instanceof Mob mob) mob.m_21530_(); // keep the guard from despawning
		data.bossSpawned = true;
		data.bossId = boss.m_20148_().toString();
		guardMisses = 0;
		save();
		// Tag it so its death (and only its death) reveals the loot, and remember the coords it guards.
		boss.getPersistentData().m_128344_("su_airdrop_boss", (byte) 1);
		boss.getPersistentData().m_128405_("su_airdrop_x", data.activeX);
		boss.getPersistentData().m_128405_("su_airdrop_y", data.activeY);
		boss.getPersistentData().m_128405_("su_airdrop_z", data.activeZ);
		level.m_5594_(null, spawn, SoundEvents.f_11894_, SoundSource.HOSTILE, 0.6f, 1.4f);
	}

	/**
	 * When the tagged guard boss of the active drop dies, mark the guard defeated and place the loot
	 * chest at the boss's death position, moving the active drop (and its marker) there.
	 */
	@SubscribeEvent
	public void onBossDeath(LivingDeathEvent event) {
		LivingEntity entity = event.getEntity(); if (entity == null || entity.m_9236_().m_5776_()) return;
		CompoundTag pdata = entity.getPersistentData();
		if (pdata.m_128445_("su_airdrop_boss") != 1) return;
		if (!data.active || data.bossDefeated) return;
		int bx = pdata.m_128451_("su_airdrop_x"), by = pdata.m_128451_("su_airdrop_y"), bz = pdata.m_128451_("su_airdrop_z");
		// After a reveal, the active coordinates move to the chest, so only the guard of the
		// current drop, tagged with the original spot, can match here.
		if (bx != data.activeX || by != data.activeY || bz != data.activeZ) return; // a different drop's guard
		if (!(entity.m_9236_() instanceof ServerLevel level)) return;
		NpcRegion region = ModuleNpcRegion.getManager().get(data.activeRegion);
		// If the region is gone, the death reveals nothing and the drop is left to time out.
		if (region == null) return;
		// Place the crate at the boss's death position, sunk to the surface below it so it doesn't hang
		// in the air.
		BlockPos pos = crateSpotFor(level, entity.m_20183_());
		placeAndFillChest(level, pos, region);
		level.m_5594_(null, pos, SoundEvents.f_11749_, SoundSource.BLOCKS, 0.8f, 1.0f);
		// Updating the active coordinates to the revealed chest makes watchChest watch the chest
		// from now on. bossDefeated ends the guard phase and makes a second guard death a no-op.
		data.bossDefeated = true;
		data.activeX = pos.m_123341_();
		data.activeY = pos.m_123342_();
		data.activeZ = pos.m_123343_();
		save();
		SduMarkerBridge.set(data.activeDim, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server != null) server.m_6846_().m_240416_(Component.m_237113_(ChatOutputHandler.formatColors(
				"&6The guardian has fallen, the airdrop crate at &e" + pos.m_123341_() + ", " + pos.m_123342_() + ", "
						+ pos.m_123343_() + "&6 is now open!")), false);
	}

	/** Air feet+head over solid ground (a safe spot for an entity to stand in). */
	private static boolean canStandAt(ServerLevel level, BlockPos pos) {
		return isFreeForCrate(level, pos) && isFreeForCrate(level, pos.m_7494_())
				&& level.m_8055_(pos.m_7495_()).m_280555_();
	}

	/**
	 * The air block a crate should occupy for a guard that died at {@code death}: sinks from the death
	 * block while the block below is air, so the loot lands on the floor where the boss fell. If the
	 * resulting cell is not air, climbs to the nearest air above (up to the build height).
	 */
	private static BlockPos crateSpotFor(ServerLevel level, BlockPos death) {
		BlockPos.MutableBlockPos m = death.m_122032_();
		// Sink through air down to the surface the guard fell on.
		while (m.m_123342_() > level.m_141937_() + 1 && isFreeForCrate(level, m.m_7495_())) m.m_122184_(0, -1, 0);
		int ceiling = level.m_151558_() - 1;
		// If we ended in a block rather than free space, climb to the nearest air to escape the floor.
		while (m.m_123342_() < ceiling && !isFreeForCrate(level, m)) m.m_122184_(0, 1, 0);
		return m.m_7949_();
	}

	/**
	 * A safe guard-boss position 2-5 blocks around the crate, scanning up to 4 blocks above and below it:
	 * ground is solid, not fluid and has a stable top, the two cells above it have no collision, and the
	 * spot is open to the sky. Preferred natural ground wins over anything else. Returns {@code null} if
	 * none is found.
	 */
	private static BlockPos findBossPos(ServerLevel level, BlockPos chest) {
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		BlockPos fallback = null;
		for (int attempt = 0; attempt < 12; attempt++) {
			// Twelve random columns at a distance of 2 to 5 blocks in any direction. The +0.5
			// measures from the centre of the crate block.
			double angle = level.f_46441_.m_188500_() * Math.PI * 2;
			double dist  = 2.0 + level.f_46441_.m_188500_() * 3.0;
			int x = (int) Math.floor(chest.m_123341_() + 0.5 + Math.cos(angle) * dist);
			int z = (int) Math.floor(chest.m_123343_() + 0.5 + Math.sin(angle) * dist);
			// Scanning top-down makes the first ground found the highest surface in the column
			// within ±4 blocks.
			for (int y = chest.m_123342_() + 4; y >= chest.m_123342_() - 4; y--) {
				m.m_122178_(x, y, z);
				BlockState ground = level.m_8055_(m);
				if (ground.m_60795_() || !ground.m_60819_().m_76178_()) continue;        // solid ground, not fluid
				if (!ground.m_280555_() || ground.m_204336_(BlockTags.f_13035_)) continue; // solid, not in the excluded tag
				if (!ground.m_60783_(level, m, Direction.UP) && !ground.m_60713_(Blocks.f_152481_)) continue; // stable top
				BlockState above  = level.m_8055_(m.m_7494_());
				BlockState above2 = level.m_8055_(m.m_6630_(2));
				// A blocked or roofed column cannot offer any standing spot lower down, so the
				// scan moves to the next column.
				if (!above.m_60812_(level, m).m_83281_() || !above2.m_60812_(level, m).m_83281_()) break; // blocked column
				BlockPos stand = new BlockPos(x, y + 1, z);
				if (!RegionSurfacePicker.isOpenToSky(level, stand)) break; // under an overhang -> unsafe entity spot
				if (GroundBlocks.isPreferredGround(ground)) return stand;  // natural ground -> done
				if (fallback == null) fallback = stand;                    // usable but not preferred (e.g. stone)
				break;                                                     // try a different column for natural ground
			}
		}
		return fallback; // may be null if no safe spot was found
	}

	/** Clears the active-drop state (chest already gone or looted). */
	public void clearActive() {
		// Coordinates and boss flags are not reset here; placeChest resets them when the next drop
		// is armed. The empty dimension makes levelFor return null while no drop is active.
		data.active = false;
		data.activeDim = "";
		data.activeRegion = "";
		data.bossId = "";
		data.activeSinceTick = 0;
		guardMisses = 0;
		save();
		SduMarkerBridge.clear();
	}

	/** Force-removes the active chest and clears state (e.g. when a drop stalls). */
	public void removeActiveChest(MinecraftServer server) {
		// Only a chest block is removed; an undefeated guard boss that is currently loaded is
		// discarded along with the drop.
		if (!data.active) return;
		ServerLevel level = levelFor(server, data.activeDim);
		if (level != null) {
			BlockPos pos = new BlockPos(data.activeX, data.activeY, data.activeZ);
			if (level.m_7702_(pos) instanceof ChestBlockEntity) level.m_7471_(pos, false);
			if (data.bossSpawned && !data.bossDefeated && data.bossId != null && !data.bossId.isEmpty()) {
				Entity boss = null;
				try { boss = level.m_8791_(UUID.fromString(data.bossId)); } catch (Throwable ignored) {}
				if (boss != null) boss.m_146870_();
			}
		}
		clearActive();
	}

	/** Outcome of an attempted airdrop spawn (for admin feedback). */
	public record SpawnResult(boolean ok, String reason) {
		static SpawnResult success() { return new SpawnResult(true, ""); }
		static SpawnResult fail(String reason) { return new SpawnResult(false, reason); }
	}

	/**
	 * Drop one crate from a randomly chosen airdrop-enabled region that has both a selection and loot.
	 * @return true if a drop was placed.
	 */
	public boolean spawnAirdrop(MinecraftServer server) { return spawnAirdropResult(server).ok(); }

	/** {@link #spawnAirdrop(MinecraftServer)} with a human-readable reason on failure. */
	public SpawnResult spawnAirdropResult(MinecraftServer server) {
		if (data.active) return SpawnResult.fail("an airdrop is already active");
		List<NpcRegion> candidates = new ArrayList<>();
		for (NpcRegion r : ModuleNpcRegion.getManager().all()) {
			// Unlike the scheduler, manual drops also require a selection, so regions without
			// boxes never count as candidates.
			if (r == null || !r.airdropEnabled || r.boxes.isEmpty()) continue;
			if (r.crateLoot == null || r.crateLoot.isEmpty()) continue;
			candidates.add(r);
		}
		if (candidates.isEmpty()) return SpawnResult.fail("no airdrop-enabled region has crate loot");
		RandomSource random = server.m_129783_().f_46441_;
		// Start at a random region; a spot that can't be placed in one is often fine in another, so try
		// the rest in order and only fail once all of them have refused to yield a spot.
		int start = random.m_188503_(candidates.size());
		SpawnResult last = SpawnResult.fail("no usable drop spot");
		for (int i = 0; i < candidates.size(); i++) {
			NpcRegion region = candidates.get((start + i) % candidates.size());
			SpawnResult r = spawnAirdropResult(server, region);
			if (r.ok()) return r;
			last = r; // remembered so we can report the final failure
		}
		return last;
	}

	/** Drop an airdrop into the given region (used by the scheduler). */
	public boolean spawnAirdrop(MinecraftServer server, NpcRegion region) { return spawnAirdropResult(server, region).ok(); }

	/** {@link #spawnAirdrop(MinecraftServer, NpcRegion)} that reports whether and why it failed. */
	public SpawnResult spawnAirdropResult(MinecraftServer server, NpcRegion region) {
		if (data.active) return SpawnResult.fail("an airdrop is already active");
		if (region == null || region.boxes.isEmpty()) return SpawnResult.fail("region has no selection");
		ServerLevel level = levelFor(server, region.dim);
		if (level == null) return SpawnResult.fail("region dimension '" + region.dim + "' is not loaded");
		// Pick a chest spot in the region; a first-choice spot is used directly.
		RegionSurfacePicker.Search search = RegionSurfacePicker.search(level, region, region.airdropAllowWater);
		String breakdown = search.breakdown();
		// The order is first choice, then second choice, then the region-centre fallback. Only the
		// last is logged as a warning.
		if (search.pos() != null && !search.secondChoice() && !search.fallback()) {
			placeChest(server, level, region, search.pos());
			return SpawnResult.success();
		}
		// No candidate landed on natural ground: take the second-choice spot if there is one.
		if (search.pos() != null && search.secondChoice()) {
			LoggingHandler.sulog.debug("[Airdrop] region '{}': no column landed on natural ground in {} attempts; using {}",
					region.name, search.attempts(), search.pos());
			placeChest(server, level, region, search.pos());
			return SpawnResult.success();
		}
		// Last resort: the region-centre fallback spot beats losing the airdrop.
		if (search.pos() != null) {
			LoggingHandler.sulog.warn("[Airdrop] region '{}' dim {}: no clear spot after all attempts ({}); using region-centre fallback at {}",
					region.name, region.dim, breakdown, search.pos());
			placeChest(server, level, region, search.pos());
			return SpawnResult.success();
		}
		LoggingHandler.sulog.info("[Airdrop] region '{}' dim {}: all attempts failed ({})", region.name, region.dim, breakdown);
		return SpawnResult.fail("region '" + region.displayTitle() + "': " + breakdown);
	}

	/**
	 * Commits the drop at {@code pos}. With a guard boss configured the crate is not placed yet - only
	 * the drop state is armed, and the loot chest appears where the guard dies (see {@link #onBossDeath}).
	 * Without a guard the crate lands immediately.
	 */
	private void placeChest(MinecraftServer server, ServerLevel level, NpcRegion region, BlockPos pos) {
		// Must match the test in isGuardPhase. A guarded drop arms state without a chest, and that
		// test is what keeps watchChest from clearing it.
		boolean guarded = region.crateBossEnabled && region.resolveCrateBoss() != null;
		if (!guarded) {
			placeAndFillChest(level, pos, region);
			level.m_5594_(null, pos, SoundEvents.f_11749_, SoundSource.BLOCKS, 0.8f, 1.0f);
		}
		data.active = true;
		data.activeDim = region.dim;
		data.activeX = pos.m_123341_();
		data.activeY = pos.m_123342_();
		data.activeZ = pos.m_123343_();
		data.activeRegion = region.name;
		// The boss flags are reset here, not in clearActive, so each new drop starts
		// unguarded-spawned and undefeated.
		data.bossSpawned = false;
		data.bossDefeated = false;
		data.bossId = "";
		// activeSinceTick uses the same time source as stalled(), so the 45-minute clock is
		// measured consistently.
		data.activeSinceTick = server.m_129783_().m_46467_(); // stall clock starts now
		guardMisses = 0;
		save();
		SduMarkerBridge.set(region.dim, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
		announce(server, region, pos);
	}

	/** Places the crate block and stocks it (used at drop time, or when a guarded crate is revealed). */
	private void placeAndFillChest(ServerLevel level, BlockPos pos, NpcRegion region) {
		level.m_46597_(pos, Blocks.f_50087_.m_49966_());
		if (level.m_7702_(pos) instanceof ChestBlockEntity chest) fillChest(chest, level.f_46441_, region);
	}

	/** Rolls crate loot into randomly chosen slots. */
	private void fillChest(ChestBlockEntity chest, RandomSource random, NpcRegion region) {
		List<CustomDrop> loot = region.crateLoot != null ? region.crateLoot : new ArrayList<>();
		List<ItemStack> stacks = new ArrayList<>();
		for (CustomDrop d : loot) {
			ItemStack s = d.roll(random);
			if (!s.m_41619_()) stacks.add(s);
		}
		// Guarantee at least one item so the configured loot always shows up.
		if (stacks.isEmpty() && !loot.isEmpty()) {
			CustomDrop first = loot.get(0);
			CustomDrop forced = first.copy();
			forced.chance = 100f;
			forced.minCount = Math.max(1, forced.minCount);
			forced.maxCount = Math.max(forced.minCount, forced.maxCount);
			ItemStack s = forced.roll(random);
			if (!s.m_41619_()) stacks.add(s);
		}
		List<Integer> slots = new ArrayList<>();
		for (int i = 0; i < chest.m_6643_(); i++) slots.add(i);
		// Each slot is taken at most once, so stacks never overwrite each other. Stacks beyond the
		// chest's slot count are not placed.
		for (ItemStack s : stacks) {
			if (slots.isEmpty()) break;
			int slot = slots.remove(random.m_188503_(slots.size()));
			chest.m_6836_(slot, s);
		}
	}

	private void announce(MinecraftServer server, NpcRegion region, BlockPos pos) {
		String tier = region.difficulty != null ? region.difficulty.trim() : "";
		// A custom announcement replaces the default. It may also use {dim}, which the defaults do
		// not contain.
		String msg = region.airdropAnnouncement != null && !region.airdropAnnouncement.isBlank()
				? region.airdropAnnouncement
				: (tier.isEmpty() ? DEFAULT_ANNOUNCEMENT_NO_TIER : DEFAULT_ANNOUNCEMENT_WITH_TIER);
		if (msg != null && !msg.isBlank()) {
			msg = msg.replace("{x}", Integer.toString(pos.m_123341_()))
					.replace("{y}", Integer.toString(pos.m_123342_()))
					.replace("{z}", Integer.toString(pos.m_123343_()))
					.replace("{region}", region.displayTitle())
					.replace("{dim}", region.dim)
					.replace("{tier}", tier);
			server.m_6846_().m_240416_(Component.m_237113_(ChatOutputHandler.formatColors(msg)), false);
		}

		// Legacy NpcRegion airdrop sound - gated by the config toggle.
		if (data.config != null && data.config.playLegacyRegionSound)
			playAnnounceSound(server, region);

		// Config-driven ding to every player whenever an airdrop lands, regardless of region.
		if (data.config != null && data.config.playXpDing)
			playXpDing(server);
	}

	/** Plays the airdrop XP-pickup ding to every online player (region-independent). */
	private static void playXpDing(MinecraftServer server) {
		SoundEvent sound = SoundEvents.f_12275_;
		for (ServerPlayer p : server.m_6846_().m_11314_()) {
			// The sound is sent to each player at their own position, so every player hears it
			// regardless of distance from the drop.
			p.f_8906_.m_9829_(new ClientboundSoundPacket(
					BuiltInRegistries.f_256894_.m_263177_(sound),
					SoundSource.MASTER, p.m_20185_(), p.m_20186_(), p.m_20189_(),
					1.0f, 1.0f, p.m_217043_().m_188505_()));
		}
	}

	/**
	 * Plays the optional sound configured on the region (empty = silent), sent to each player at their
	 * own position.
	 */
	private static void playAnnounceSound(MinecraftServer server, NpcRegion region) {
		String id = region.airdropSound;
		if (id == null || id.isBlank()) return;
		ResourceLocation soundId = ResourceLocation.m_135820_(id.trim());
		// An unparsable or unregistered id makes the drop silent rather than failing the
		// announcement.
		if (soundId == null) return;
		SoundEvent sound = BuiltInRegistries.f_256894_.m_7745_(soundId);
		if (sound == null) return; // unknown sound id
		for (ServerPlayer p : server.m_6846_().m_11314_()) {
			p.f_8906_.m_9829_(new ClientboundSoundPacket(
					BuiltInRegistries.f_256894_.m_263177_(sound),
					SoundSource.MASTER, p.m_20185_(), p.m_20186_(), p.m_20189_(),
					1.0f, 1.0f, p.m_217043_().m_188505_()));
		}
	}

	/** A cell counts as free only if it is air. */
	private static boolean isFreeForCrate(ServerLevel level, BlockPos pos) {
		return level.m_8055_(pos).m_60795_();
	}

	private static ServerLevel levelFor(MinecraftServer server, String dim) {
		ResourceLocation id = ResourceLocation.m_135820_(dim);
		// An unparsable dimension id, such as the empty one after clearActive, gives null, and
		// callers treat that as "not loaded".
		if (id == null) return null;
		return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
	}
}
