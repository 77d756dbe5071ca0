package net.bravotec.shuruisutilities.guilds.raid.clone;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * A defender's clone in a guild raid: it fights only the raiders of the raid its guild defends,
 * takes no harm from its own guild, and looks like the member it copies.
 */
public class GuildRaidCloneEntity extends DBSagasEntity {

    private CompoundTag appearance = new CompoundTag();

    public GuildRaidCloneEntity(EntityType<? extends GuildRaidCloneEntity> type, Level level) {
        super(type, level);
    }

    /** The id of the guild the clone defends for. */
    public String owningGuildId() {
        String id = getPersistentData().m_128461_("su_guild_raid_id");
        return id.isEmpty() ? null : id;
    }

    /** Whether the player is a raider of the active raid its guild defends: one it fights, wherever it stands. */
    public boolean fights(ServerPlayer player) {
        return GuildRaidCloneTargeting.canTarget(this, player);
    }

    /** Keeps the copied member's DMZ stats, sent to players who see the clone. */
    public void storeAppearance(CompoundTag stats) {
        appearance = stats == null ? new CompoundTag() : stats.m_6426_();
    }

    public PacketCloneAppearance buildAppearanceSpawnPacket() {
        return new PacketCloneAppearance((byte) 0, m_19879_(), appearance);
    }

    /** m_6710_: setTarget; only the raiders of its raid. */
    @Override
    public void m_6710_(LivingEntity target) {
        super.m_6710_(target == null || GuildRaidCloneTargeting.canTarget(this, target) ? target : null);
    }

    /** m_6469_: hurt; its own guild's members cannot hurt it. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (source.m_7639_() instanceof ServerPlayer player && GuildRaidCloneTargeting.isOwner(this, player)) return false;
        return super.m_6469_(source, amount);
    }
}
