package net.bravotec.shuruisutilities.guilds.raid.clone;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.bravotec.shuruisutilities.guilds.GuildManager;
import net.bravotec.shuruisutilities.guilds.model.Guild;
import net.bravotec.shuruisutilities.guilds.raid.GuildRaid;
import net.bravotec.shuruisutilities.guilds.raid.GuildRaidManager;
import net.bravotec.shuruisutilities.guilds.raid.GuildRaidState;

/**
 * Target rules for {@link GuildRaidCloneEntity}: a clone only targets players taking part in
 * the active raid its owning guild defends.
 */
final class GuildRaidCloneTargeting {

	private GuildRaidCloneTargeting() {}

	/** The active raid in which this clone's owning guild is the DEFENDER, or {@code null}. */
	static GuildRaid resolveRaid(GuildRaidCloneEntity clone) {
		String owner = clone.owningGuildId();
		if (owner == null) {
			return null;
		}
		GuildRaidManager manager = GuildRaidManager.get();
		if (manager == null) {
			return null;
		}
		GuildRaid raid = manager.raidInvolving(owner);
		// Only an ACTIVE raid where the owner is the defender counts, so clones never fight for an
		// attacking guild or before or after the raid.
		if (raid != null && raid.state() == GuildRaidState.ACTIVE
				&& owner.equals(raid.defenderGuildId())) {
			return raid;
		}
		return null;
	}

	/**
	 * True if the clone may target {@code target}: only a player who is a participant in the
	 * raid resolved by {@link #resolveRaid}. Non-players are never targeted.
	 */
	static boolean canTarget(GuildRaidCloneEntity clone, LivingEntity target) {
		if (target instanceof ServerPlayer player) {
			// The raid is resolved on every call, so targeting stops as soon as the raid leaves
			// ACTIVE.
			GuildRaid raid = resolveRaid(clone);
			if (raid == null) {
				return false;
			}
			// Participants are matched by UUID, so any player not in the set, including a
			// bystander, is ignored.
			return raid.participants().contains(player.m_20148_());
		}
		return false;
	}

	/** Whether {@code player} is a member of the clone's owning guild. */
	static boolean isOwner(GuildRaidCloneEntity clone, ServerPlayer player) {
		Guild owners = GuildManager.byId(clone.owningGuildId());
		return owners != null && owners.isMember(player.m_20148_());
	}

}
