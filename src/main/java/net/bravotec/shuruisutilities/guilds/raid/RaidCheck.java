/*
 * Decides whether one guild may raid another by running ordered checks and returning the first
 * failing Result, or OK. The checks cover, in order: guild existence, same guild, enemy status in
 * both directions, the defender owning a claimed planet, either guild already being in a raid, and
 * the attacker's cooldown against the defender.
 */
package net.bravotec.shuruisutilities.guilds.raid;

import net.minecraft.server.MinecraftServer;
import net.bravotec.shuruisutilities.guilds.model.Guild;
import net.bravotec.shuruisutilities.guilds.model.GuildRelation;
import net.bravotec.shuruisutilities.space.GeneratedPlanetClaims;

/**
 * Pure pre-flight validation for a guild raid — no side effects. The first failing
 * check decides the result.
 */
public final class RaidCheck {

	private RaidCheck() {}

	/**
	 * Each failure carries a player-facing template whose %s slots the caller fills in. LOCKED_OUT
	 * has two slots, and OK's template is null.
	 */
	public enum Result {
		OK(null),
		NO_ATTACKER_GUILD("You are not in a guild, so you cannot lead a raid."),
		NO_DEFENDER_GUILD("No guild by that name exists to raid."),
		SAME_GUILD("A guild cannot raid itself."),
		NOT_ENEMY("You can only raid a guild you have declared an enemy. "
				+ "Use /guild enemy %s first."),
		NOT_MUTUAL_ENEMY("You can only raid a guild that has also declared you an enemy. "
				+ "%s has not marked you as an enemy."),
		DEFENDER_HAS_NO_PLANET("%s does not own a claimed planet, so there is nothing to raid."),
		ATTACKER_ALREADY_RAIDING("Your guild is already involved in a raid. Finish or abort it first."),
		DEFENDER_ALREADY_RAIDING("%s is already involved in a raid. Try again once it ends."),
		LOCKED_OUT("Your guild is still on raid cooldown against %s: %s remaining.");

		private final String template;
		Result(String template) { this.template = template; }
		public String template() { return template; }
		public boolean ok() { return this == OK; }
	}

	/**
	 * Every argument that holds live state is passed in explicitly (the server,
	 * the owning {@link GuildRaidManager}, and the {@link GuildRaidLockouts}).
	 */
	public static Result canRaid(MinecraftServer server, Guild attacker, Guild defender,
			GuildRaidManager manager, GuildRaidLockouts lockouts) {
		// The null checks come first because every later line dereferences attacker.id or
		// defender.id.
		if (attacker == null) return Result.NO_ATTACKER_GUILD;
		if (defender == null) return Result.NO_DEFENDER_GUILD;
		if (attacker.id.equals(defender.id)) return Result.SAME_GUILD;
		// Enemy status is checked in both directions. If only the defender marked the attacker,
		// the result is NOT_ENEMY; if only the attacker did, it is NOT_MUTUAL_ENEMY.
		if (attacker.relationTo(defender.id) != GuildRelation.ENEMY) return Result.NOT_ENEMY;
		if (defender.relationTo(attacker.id) != GuildRelation.ENEMY) return Result.NOT_MUTUAL_ENEMY;

		GeneratedPlanetClaims claims = GeneratedPlanetClaims.get(server);
		if (claims.claimedByGuild(defender.id) == null) return Result.DEFENDER_HAS_NO_PLANET;

		// If both guilds are already raiding, the attacker's check runs first, so
		// ATTACKER_ALREADY_RAIDING is reported.
		if (manager.isInRaid(attacker.id)) return Result.ATTACKER_ALREADY_RAIDING;
		if (manager.isInRaid(defender.id)) return Result.DEFENDER_ALREADY_RAIDING;
		if (lockouts.isLockedOut(attacker.id, defender.id)) return Result.LOCKED_OUT;
		return Result.OK;
	}
}
