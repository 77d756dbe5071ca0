package net.bravotec.shuruisutilities.gravitychamber;

import java.util.UUID;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.guilds.raid.clone.PacketCloneAppearance;

/**
 * The training dummy of a chamber spar: a copy of a guild member that fights only the player who
 * started the spar, and only that player can hurt it.
 */
public class ChamberSparEntity extends DBSagasEntity {

    private UUID opponent;
    private CompoundTag appearance = new CompoundTag();

    public ChamberSparEntity(EntityType<? extends ChamberSparEntity> type, Level level) {
        super(type, level);
    }

    /** The one player the dummy fights; it turns on them at once. */
    public void setOpponent(UUID id) {
        opponent = id;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server == null || id == null ? null : server.m_6846_().m_11259_(id);
        if (player != null) m_6710_(player);
    }

    /** Keeps the copied member's DMZ stats, sent to players who see the dummy. */
    public void storeAppearance(CompoundTag stats) {
        appearance = stats == null ? new CompoundTag() : stats.m_6426_();
    }

    public PacketCloneAppearance buildAppearanceSpawnPacket() {
        return new PacketCloneAppearance((byte) 0, m_19879_(), appearance);
    }

    /** m_6710_: setTarget; only its opponent. */
    @Override
    public void m_6710_(LivingEntity target) {
        super.m_6710_(target == null || target.m_20148_().equals(opponent) ? target : null);
    }

    /** m_6469_: hurt; only by its opponent. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (!(source.m_7639_() instanceof ServerPlayer p) || !p.m_20148_().equals(opponent)) return false;
        return super.m_6469_(source, amount);
    }
}
