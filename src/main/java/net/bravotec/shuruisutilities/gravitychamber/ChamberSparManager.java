/*
 * Runs gravity-chamber sparring on the server. A player picks an online guild or party member, and
 * a dummy that copies that member's stats and appearance is spawned in front of them. Live
 * sessions sit in a per-player map that both the event hooks and the server tick read. The tick
 * ends a session on a win, a loss, leaving the chamber, idling or running past the time limit.
 * Ending removes the session, despawns the dummy, restores and heals the player and starts a
 * cooldown; training points are paid only for non-draws, and a tenth goes to guild members
 * standing inside the chamber.
 */
package net.bravotec.shuruisutilities.gravitychamber;

import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.core.config.PoposLimits;
import net.bravotec.shuruisutilities.core.misc.SafeSpotResolver;
import net.bravotec.shuruisutilities.guilds.GuildManager;
import net.bravotec.shuruisutilities.guilds.model.Guild;
import net.bravotec.shuruisutilities.guilds.raid.clone.CloneStats;
import net.bravotec.shuruisutilities.guilds.raid.clone.PacketCloneAppearance;
import net.bravotec.shuruisutilities.sparring.SparConfig;
import net.bravotec.shuruisutilities.sparring.SparDmz;
import net.bravotec.shuruisutilities.sparring.SparManager;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

public final class ChamberSparManager {
	private ChamberSparManager() {
	}

	/** Fixed bonus added to the point count when the player beats the chamber dummy. */
	private static final double WIN_BONUS_POINTS = 6.0;

	/**
	 * Set by init; while it is null, start and tick return at once and gameTime reports 0.
	 */
	private static MinecraftServer server;
	/**
	 * Live sessions keyed by player UUID. There is at most one per player, because start checks
	 * isPlayerInSpar before it puts a session.
	 */
	private static final Map<UUID, Session> byPlayer = new HashMap<>();
	/**
	 * Game tick before which a player may not spar again. It is written on each end where the
	 * player is online and emptied only by init.
	 */
	private static final Map<UUID, Long> cooldownUntil = new HashMap<>();

	/** One live chamber spar. */
	static final class Session {
		final UUID playerId;
		final UUID dummyId;
		final ChamberSparEntity dummy;
		final BlockPos chamberPos;
		/**
		 * Chamber multiplier read at start and applied as the last factor of the TP formula in
		 * awardTp.
		 */
		final double tpMultiplier;
		final String ownerGuildId;
		/**
		 * Battle power taken from the member's snapshot at spawn time. awardTp compares it with
		 * the player's live battle power at the end.
		 */
		final double dummyBattlePower;
		/**
		 * Dummy max health at spawn, floored at 1 by start, so the health-bar division in awardTp
		 * never divides by zero.
		 */
		final double dummyMaxHealth;
		/** DMZ friendly-fist state the player had before the fight, restored at the end. */
		final boolean priorFriendlyFist;
		final long startTick;
		/**
		 * Starts equal to startTick, so the idle timeout counts from the start until the first
		 * credited blow.
		 */
		long lastBlowTick;
		/** Effective damage the player dealt to the dummy. */
		double damageToDummy;
		/**
		 * Set by end so that each session is ended only once, even though end can be reached from
		 * tick, logout, death handling and server stop.
		 */
		boolean ending;

		Session(UUID playerId, ChamberSparEntity dummy, BlockPos chamberPos, double tpMultiplier, String ownerGuildId,
				double dummyBattlePower, double dummyMaxHealth, boolean priorFriendlyFist, long startTick) {
			this.playerId = playerId;
			this.dummyId = dummy.m_20148_();
			this.dummy = dummy;
			this.chamberPos = chamberPos;
			this.tpMultiplier = tpMultiplier;
			this.ownerGuildId = ownerGuildId;
			this.dummyBattlePower = dummyBattlePower;
			this.dummyMaxHealth = dummyMaxHealth;
			this.priorFriendlyFist = priorFriendlyFist;
			this.startTick = startTick;
			this.lastBlowTick = startTick;
		}
	}

	/**
	 * Clears both maps, so a restart also lifts every cooldown. The sweep removes dummies still in
	 * the world, since no session object survives a restart.
	 */
	public static void init(MinecraftServer srv) {
		server = srv;
		byPlayer.clear();
		cooldownUntil.clear();
		sweepOrphanDummies(srv);
	}

	/**
	 * End every live session (healing + restoring each player) AND sweep the world
	 * for any ChamberSparEntity that survived. Called on server stop.
	 */
	public static void clearAll() {
		// Iterates a copy because end removes entries from byPlayer. Each end is a draw, so no TP
		// is paid on shutdown.
		for (Session s : new ArrayList<>(byPlayer.values())) {
			end(s, false, true);
		}
		byPlayer.clear();
		if (server != null) {
			sweepOrphanDummies(server);
		}
	}

	/** Discard any chamber-spar dummy still present in any level. */
	private static void sweepOrphanDummies(MinecraftServer srv) {
		try {
			for (ServerLevel level : srv.m_129785_()) {
				// Copies the entities first so that discarding them does not change the collection
				// being walked.
				List<Entity> snapshot = new ArrayList<>();
				level.m_8583_().forEach(snapshot::add);
				for (Entity e : snapshot) {
					if (e instanceof ChamberSparEntity) {
						e.m_146870_();
					}
				}
			}
		} catch (Throwable t) {
			// Best-effort; a failure here must never tear down the server.
			LoggingHandler.sulog.warn("[GravityChamber] Orphan spar-dummy sweep failed; continuing.", t);
		}
	}

	public static boolean isPlayerInSpar(UUID playerId) {
		return byPlayer.containsKey(playerId);
	}

	/**
	 * Linear scan over live sessions. It returns null when the UUID belongs to no live dummy, and
	 * the event hooks then leave the event alone.
	 */
	static Session sessionForDummy(UUID dummyId) {
		for (Session s : byPlayer.values()) {
			if (s.dummyId.equals(dummyId)) {
				return s;
			}
		}
		return null;
	}

	static Session sessionForPlayer(UUID playerId) {
		return byPlayer.get(playerId);
	}

	/**
	 * Every tick stamp in a session comes from this single level clock, so differences stay
	 * consistent even when the player is in another dimension.
	 */
	private static long gameTime() {
		if (server == null) {
			return 0L;
		}
		ServerLevel level = server.m_129783_();
		return level == null ? 0L : level.m_46467_();
	}

	// ==== Menu open ====

	public static void openSparMenu(ServerPlayer player, BlockPos pos, GuildGravityChamberBlockEntity chamber) {
		// The same gates are checked again in start, because the state can change between opening
		// the menu and choosing a member.
		if (!PoposLimits.moduleActive("Sparring")) {
			ChatOutputHandler.chatError(player, "Sparring is disabled on this server.");
			return;
		}
		if (!SparManager.config().enabled) {
			ChatOutputHandler.chatError(player, "Sparring is disabled on this server.");
			return;
		}
		if (!SparDmz.hasCharacter(player)) {
			ChatOutputHandler.chatError(player, "You need a DragonMineZ character to spar.");
			return;
		}
		if (isPlayerInSpar(player.m_20148_())) {
			ChatOutputHandler.chatError(player, "You are already in a chamber spar.");
			return;
		}
		if (onCooldown(player.m_20148_())) {
			ChatOutputHandler.chatError(player, "You must wait %s seconds before sparring again.",
					Long.toString(secondsLeft(player.m_20148_())));
			return;
		}
		List<PacketOpenChamberSpar.Candidate> candidates = candidates(player, chamber);
		NetworkUtils.sendTo(new PacketOpenChamberSpar(pos, candidates), player);
	}

	/**
	 * The player plus the online members of the chamber's guild (falling back to the
	 * player's own guild) plus any online DMZ party members.
	 */
	private static List<PacketOpenChamberSpar.Candidate> candidates(ServerPlayer player,
			GuildGravityChamberBlockEntity chamber) {
		// Insertion order puts the player first, then guild members, then party members. Keying by
		// UUID drops duplicates.
		Map<UUID, PacketOpenChamberSpar.Candidate> out = new LinkedHashMap<>();
		out.put(player.m_20148_(), new PacketOpenChamberSpar.Candidate(player.m_20148_(),
				player.m_36316_().getName() + " (You)"));
		String guildId = chamber.getOwnerGuildId();
		// A null or empty owner id falls back to the player's own guild.
		Guild guild = guildId == null || guildId.isEmpty()
				? GuildManager.guildOf(player.m_20148_()) : GuildManager.byId(guildId);
		if (guild != null && server != null) {
			for (String uuidStr : guild.members.keySet()) {
				// Member keys are strings. Unparseable ones are skipped, and so are members who
				// are not online.
				UUID id = parse(uuidStr);
				if (id == null || out.containsKey(id)) {
					continue;
				}
				ServerPlayer member = server.m_6846_().m_11259_(id);
				if (member != null) {
					out.put(id, new PacketOpenChamberSpar.Candidate(id, member.m_36316_().getName()));
				}
			}
		}
		try {
			// Party members are looked up only when SparDmz.available() is true, and any throwable
			// is swallowed so the menu still opens.
			for (ServerPlayer member : SparDmz.available() ? PartyManager.getAllPartyMembers(player)
					: List.<ServerPlayer>of()) {
				if (member != null && !out.containsKey(member.m_20148_())) {
					out.put(member.m_20148_(), new PacketOpenChamberSpar.Candidate(member.m_20148_(),
							member.m_36316_().getName()));
				}
			}
		} catch (Throwable ignored) {
			// Party lookup best effort; guild members are already listed.
		}
		return new ArrayList<>(out.values());
	}

	private static UUID parse(String s) {
		try {
			return UUID.fromString(s);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	// ==== Start ====

	public static void start(ServerPlayer player, BlockPos pos, UUID memberId) {
		// Returns silently when the manager has no server or the request lacks a player or member
		// id.
		if (server == null || player == null || memberId == null) {
			return;
		}
		if (!PoposLimits.moduleActive("Sparring")) {
			ChatOutputHandler.chatError(player, "Sparring is disabled on this server.");
			return;
		}
		if (!SparManager.config().enabled) {
			ChatOutputHandler.chatError(player, "Sparring is disabled on this server.");
			return;
		}
		if (isPlayerInSpar(player.m_20148_())) {
			ChatOutputHandler.chatError(player, "You are already in a chamber spar.");
			return;
		}
		if (onCooldown(player.m_20148_())) {
			ChatOutputHandler.chatError(player, "You must wait %s seconds before sparring again.",
					Long.toString(secondsLeft(player.m_20148_())));
			return;
		}
		// The chamber block entity must still be at pos in the player's current level.
		if (!(player.m_9236_() instanceof ServerLevel level)
				|| !(level.m_7702_(pos) instanceof GuildGravityChamberBlockEntity chamber)) {
			ChatOutputHandler.chatError(player, "This gravity chamber is no longer here.");
			return;
		}
		if (!GuildGravityChamber.canUse(player, chamber)) {
			ChatOutputHandler.chatError(player, "This gravity chamber belongs to another guild.");
			return;
		}
		if (!chamber.contains(player.m_20182_())) {
			ChatOutputHandler.chatError(player, "Stand inside the chamber to start a spar.");
			return;
		}
		// memberId may be the player's own id, since the candidate list includes them, which gives
		// a copy of themselves.
		ServerPlayer source = server.m_6846_().m_11259_(memberId);
		if (source == null) {
			ChatOutputHandler.chatError(player, "That member is no longer online.");
			return;
		}
		// Snapshot the chosen member's live stats + appearance (full copy at 100%).
		StatsData stats = source.getCapability(StatsCapability.INSTANCE).resolve().orElse(null);
		double cachedBp = SparDmz.battlePower(source);
		CloneStats.MemberProfile profile = CloneStats.readProfile(stats, cachedBp);
		CompoundTag statsNbt = saveStats(stats);

		// Spawn the training dummy: a copy of the chosen member, standing in front of the player.
		ChamberSparEntity dummy = ChamberSparEntities.type().m_20615_(level);
		if (dummy == null) {
			ChatOutputHandler.chatError(player, "Could not create a training dummy.");
			return;
		}
		// Spawn point is two blocks ahead on the horizontal look components. For example, a player
		// at x=10 facing +x (look.x=1) gives sx=12. The yaw plus 180 turns the dummy to face the
		// player.
		Vec3 look = player.m_20154_();
		double sx = player.m_20185_() + look.f_82479_ * 2.0;
		double sz = player.m_20189_() + look.f_82481_ * 2.0;
		SafeSpotResolver.Result spot = SafeSpotResolver.resolve(level, sx, player.m_20186_(), sz);
		dummy.m_7678_(spot.x, spot.y, spot.z, player.m_146908_() + 180.0f, 0.0f);
		// Scale 1.0 applies the member's profile in full.
		CloneStats.apply(dummy, profile, 1.0, true);
		CloneStats.grantDefaultKiSkills(dummy);
		dummy.setOpponent(player.m_20148_());
		dummy.getPersistentData().m_128362_("su_chamber_spar_source", memberId);
		dummy.storeAppearance(statsNbt);
		dummy.m_6593_(Component.m_237113_(source.m_36316_().getName()));
		dummy.m_20340_(true);
		dummy.m_21530_();

		// On a failed spawn, nothing about the player has changed yet and no session exists.
		if (!level.m_7967_(dummy) || dummy.m_213877_() || !dummy.m_6084_()) {
			ChatOutputHandler.chatError(player, "Could not spawn the training dummy.");
			return;
		}
		// Send the copied appearance to every player tracking the dummy.
		try {
			// A failed appearance send is only logged; the spar goes on.
			NetworkUtils.INSTANCE.send(PacketDistributor.TRACKING_ENTITY.with(() -> dummy),
					dummy.buildAppearanceSpawnPacket());
		} catch (Throwable t) {
			LoggingHandler.sulog.warn("[GravityChamber] Failed to send spar-dummy appearance; plain body shown.", t);
		}

		// Friendly fists on for the duration of the spar; the prior state is restored at the end.
		boolean priorFf = SparDmz.isFriendlyFist(player);
		SparDmz.setFriendlyFist(player, true);
		SparDmz.fullHeal(player);

		double tpMult = GuildGravityChamber.tpMultiplier(chamber);
		Session session = new Session(player.m_20148_(), dummy, pos, tpMult, chamber.getOwnerGuildId(),
				profile.battlePower, Math.max(1.0, dummy.m_21233_()), priorFf, gameTime());
		// The session is registered only after every earlier step has succeeded.
		byPlayer.put(player.m_20148_(), session);
		ChatOutputHandler.chatConfirmation(player, "Chamber spar started against a copy of %s. Fight fair, no death.",
				source.m_36316_().getName());
	}

	// ==== Hooks from the event bus ====

	static void notePlayerDamage(UUID playerId, double effectiveAmount) {
		Session s = byPlayer.get(playerId);
		// Only positive amounts count. The event hook clamps each hit to the dummy's remaining
		// health, so a 50-damage hit on a dummy at 20 HP adds 20. Each credited blow resets the
		// idle timer.
		if (s == null || effectiveAmount <= 0) {
			return;
		}
		s.damageToDummy += effectiveAmount;
		s.lastBlowTick = gameTime();
	}

	/** Dummy was defeated: the player won the spar. */
	static void onDummyDefeated(Session s) {
		// A win that is not a draw, so awardTp runs with the win bonus.
		end(s, true, false);
	}

	// ==== Server tick ====

	public static void tick() {
		if (server == null || byPlayer.isEmpty()) {
			return;
		}
		long now = gameTime();
		SparConfig cfg = SparManager.config();
		// Iterates a copy because end removes entries.
		for (Session s : new ArrayList<>(byPlayer.values())) {
			ServerPlayer player = server.m_6846_().m_11259_(s.playerId);
			if (player == null) {
				end(s, false, true); // player logged out; session cleaned, no TP.
				continue;
			}
			// Dummy gone: counts as a win.
			if (s.dummy == null || s.dummy.m_213877_() || !s.dummy.m_6084_()) {
				end(s, true, false);
				continue;
			}
			// Player dead, down to 1 HP or knocked down: the dummy won.
			if (player.m_21224_() || player.m_21223_() <= 1.0f || SparDmz.isKnockedDown(player)) {
				end(s, false, false);
				continue;
			}
			// Player left the chamber area, or changed dimension.
			if (player.m_9236_() != s.dummy.m_9236_() || !inChamberArea(player, s)) {
				end(s, false, true);
				continue;
			}
			// Seconds become ticks at 20 per second. With a 60-second timeout, the spar ends once
			// more than 1200 ticks pass without a credited blow.
			if (now - s.lastBlowTick > cfg.idleTimeoutSeconds * 20L) {
				end(s, false, true);
				continue;
			}
			// The duration is measured from startTick, whatever the recent activity.
			if (now - s.startTick > cfg.maxDurationSeconds * 20L) {
				end(s, false, true);
			}
		}
	}

	private static boolean inChamberArea(ServerPlayer player, Session s) {
		if (!(player.m_9236_() instanceof ServerLevel level)) {
			return false;
		}
		// Returns false when the chamber block entity is gone, which tick treats as leaving.
		if (!(level.m_7702_(s.chamberPos) instanceof GuildGravityChamberBlockEntity chamber)) {
			return false;
		}
		return chamber.contains(player.m_20182_());
	}

	// ==== End ====

	public static void endForPlayer(UUID playerId) {
		// Does nothing when the player has no live session.
		Session s = byPlayer.get(playerId);
		if (s != null) {
			end(s, false, true);
		}
	}

	/**
	 * @param playerWon true when the dummy was beaten (win bonus applies)
	 * @param draw      true for draws (logout/leave/timeout), which award no TP
	 */
	private static void end(Session s, boolean playerWon, boolean draw) {
		if (s.ending) {
			return;
		}
		s.ending = true;
		// The session is removed before anything that can fail, so a failed despawn or reward
		// never leaves a stale entry for tick to revisit.
		byPlayer.remove(s.playerId);

		// Despawn the dummy. A failure here must not strand the session, so log it and
		// fall through to healing/TP.
		try {
			if (s.dummy != null && !s.dummy.m_213877_()) {
				// Clear the copied appearance on every tracking client before discarding.
				net.bravotec.shuruisutilities.guilds.raid.clone.PacketCloneAppearance clear =
						net.bravotec.shuruisutilities.guilds.raid.clone.PacketCloneAppearance
								.remove(s.dummy.m_19879_());
				net.bravotec.shuruisutilities.commons.network.NetworkUtils.INSTANCE
						.send(net.minecraftforge.network.PacketDistributor.TRACKING_ENTITY
								.with(() -> s.dummy), clear);
				s.dummy.m_146870_();
			}
		} catch (Throwable t) {
			LoggingHandler.sulog.warn("[GravityChamber] Failed to despawn spar dummy cleanly; forcing discard.", t);
			try {
				// Fallback discard after a failure; any second error is ignored.
				if (s.dummy != null) {
					s.dummy.m_146870_();
				}
			} catch (Throwable ignored) {
			}
		}

		// When the player is offline, there is no restore, heal, cooldown or message.
		ServerPlayer player = server != null ? server.m_6846_().m_11259_(s.playerId) : null;
		if (player != null) {
			SparDmz.setFriendlyFist(player, s.priorFriendlyFist);
			SparDmz.fullHeal(player);
			// For example, a 30-second cooldown sets the limit 600 ticks past the current time.
			cooldownUntil.put(s.playerId, gameTime() + SparManager.config().cooldownSeconds * 20L);
		}

		if (!draw && player != null) {
			awardTp(player, s, playerWon);
		} else if (player != null) {
			ChatOutputHandler.chatNotification(player, "Chamber spar ended. No training points earned.");
		}
	}

	private static void awardTp(ServerPlayer player, Session s, boolean playerWon) {
		SparConfig cfg = SparManager.config();
		// Closeness uses the ratio of the smaller to the larger battle power. With 800 against
		// 1000, the ratio is 0.8, and an exponent of 2 gives 0.64. A ratio under minClosenessRatio
		// gives 0, and a largest value of 0 or less counts as an even match.
		double selfBp = SparDmz.battlePower(player);
		double oppBp = s.dummyBattlePower;
		double maxBp = Math.max(selfBp, oppBp);
		double ratio = maxBp <= 0 ? 1.0 : Math.min(selfBp, oppBp) / maxBp;
		double closeness = ratio < cfg.minClosenessRatio ? 0.0 : Math.pow(ratio, cfg.closenessExponent);
		if (closeness <= 0) {
			ChatOutputHandler.chatNotification(player,
					"Chamber spar over. The power gap was too large to earn training points.");
			return;
		}
		// Points from the player's effective damage: health bars dealt plus time invested,
		// capped per spar.
		double healthBars = s.damageToDummy / s.dummyMaxHealth;
		double minutes = (gameTime() - s.startTick) / 20.0 / 60.0;
		double points = healthBars * cfg.tpPointsPerHealthBar + minutes * cfg.tpPointsPerMinute;
		// The cap is applied before the win bonus, so a win can exceed the cap by up to 6 points.
		points = Math.min(points, cfg.perSparPointCap);
		if (playerWon) {
			points += WIN_BONUS_POINTS;
		}
		// Convert points to TP, optionally scaled by the player's stat cost.
		double perPoint;
		if (cfg.scaleByProgression) {
			int cost = SparDmz.singleStatCost(player);
			// A stat cost of 0 or less makes perPoint 0, so the award rounds to nothing.
			perPoint = cost <= 0 ? 0.0 : cfg.rewardBaseCoefficient * Math.pow(cost, cfg.rewardCostExponent);
		} else {
			perPoint = cfg.flatTpPerPoint;
		}
		// For example, 10 points with closeness 0.64, global multiplier 1, perPoint 5 and chamber
		// multiplier 1.5 give 48 TP.
		double tp = points * closeness * cfg.globalTpMultiplier * perPoint * s.tpMultiplier;
		// The value is rounded to the nearest whole number, so anything under 0.5 gives no award
		// and nothing is shared.
		int award = (int) Math.round(tp);
		if (award <= 0) {
			ChatOutputHandler.chatNotification(player, "Chamber spar over. You earned no training points this time.");
			return;
		}
		SparDmz.awardTrainingPoints(player, award);
		if (playerWon) {
			ChatOutputHandler.chatConfirmation(player, "You beat the chamber dummy and earned %s training points.",
					Integer.toString(award));
		} else {
			ChatOutputHandler.chatNotification(player,
					"The chamber dummy won, but you earned %s training points for fighting well.",
					Integer.toString(award));
		}
		// Shared with the chamber guild's members standing inside the same chamber.
		shareToGuild(player, s, award);
	}

	/**
	 * Eligible members are alive, in the player's current level, in the guild and inside the
	 * chamber; the sparring player is excluded.
	 */
	private static void shareToGuild(ServerPlayer player, Session s, int award) {
		if (s.ownerGuildId == null || s.ownerGuildId.isEmpty() || server == null) {
			return;
		}
		Guild guild = GuildManager.byId(s.ownerGuildId);
		if (guild == null || !(player.m_9236_() instanceof ServerLevel level)) {
			return;
		}
		if (!(level.m_7702_(s.chamberPos) instanceof GuildGravityChamberBlockEntity chamber)) {
			return;
		}
		// Each eligible member receives 10% of the award.
		int share = (int) Math.round(award * 0.1);
		if (share <= 0) {
			return;
		}
		for (ServerPlayer other : level.m_6907_()) {
			if (other == player || !other.m_6084_() || !guild.isMember(other.m_20148_())) {
				continue;
			}
			// Only members inside the same chamber receive the shared TP.
			if (!chamber.contains(other.m_20182_())) {
				continue;
			}
			SparDmz.awardTrainingPoints(other, share);
			ChatOutputHandler.chatNotification(other, "You received %s shared training points from a guild spar.",
					Integer.toString(share));
		}
	}

	// ==== Helpers ====

	private static boolean onCooldown(UUID id) {
		Long until = cooldownUntil.get(id);
		// A missing entry means no cooldown.
		return until != null && gameTime() < until;
	}

	private static long secondsLeft(UUID id) {
		Long until = cooldownUntil.get(id);
		if (until == null) {
			return 0;
		}
		long ticks = until - gameTime();
		// Rounds up to whole seconds. For example, 21 ticks left gives (21+19)/20 = 2 seconds.
		return ticks <= 0 ? 0 : (ticks + 19) / 20;
	}

	/**
	 * Returns an empty tag for null stats, a null save result or any exception, so the dummy still
	 * spawns without copied appearance data.
	 */
	private static CompoundTag saveStats(StatsData stats) {
		if (stats == null) {
			return new CompoundTag();
		}
		try {
			CompoundTag nbt = stats.save();
			return nbt == null ? new CompoundTag() : nbt;
		} catch (Throwable t) {
			return new CompoundTag();
		}
	}
}
