// Stand-in for the host's server-side player: connection, game mode, op level from the list, respawn after death.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.jetbrains.annotations.Nullable;

import java.util.OptionalInt;

public class ServerPlayer extends Player implements CommandSource {
    /** f_8906_: connection. */
    public ServerGamePacketListenerImpl f_8906_;
    /** f_8924_: server. */
    public final MinecraftServer f_8924_;
    /** f_8941_: gameMode. */
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode(this);
    private final ServerStatsCounter stats;
    private int containerCounter;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        // A bare hand hits for 1, as the host's players do.
        m_21051_(Attributes.f_22281_).m_22100_(1.0);
        this.f_8924_ = server;
        this.stats = server.m_6846_().m_11239_(this);
        this.f_8906_ = new ServerGamePacketListenerImpl(server, this);
    }

    @Override
    public MinecraftServer m_20194_() {
        return f_8924_;
    }

    /** m_284548_: serverLevel. */
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    @Override
    public void m_213846_(Component message) {
        f_8906_.m_9829_(new ClientboundSystemChatPacket(message, false));
    }

    @Override
    public boolean m_6999_() {
        return true;
    }

    @Override
    public boolean m_7028_() {
        return true;
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        f_8906_.m_9829_(new ClientboundSystemChatPacket(message, actionBar));
    }

    @Override
    public boolean m_7500_() {
        return f_8941_.m_9290_() == GameType.CREATIVE;
    }

    @Override
    public boolean m_5833_() {
        return f_8941_.m_9290_() == GameType.SPECTATOR;
    }

    /** m_143403_: setGameMode; true when it changed. */
    public boolean m_143403_(GameType mode) {
        return f_8941_.set(mode);
    }

    /** m_8951_: getStats. */
    public ServerStatsCounter m_8951_() {
        return stats;
    }

    @Override
    public boolean m_20310_(int level) {
        return permissionLevel() >= level;
    }

    @Override
    protected int permissionLevel() {
        return f_8924_.m_129944_(m_36316_());
    }

    /** m_9217_: nextContainerCounter, the id the next menu gets (1 to 100, round). */
    public int m_9217_() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    @Override
    public OptionalInt m_5893_(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (f_36096_ != f_36095_) m_6915_();
        int id = m_9217_();
        AbstractContainerMenu menu = provider.m_7208_(id, m_150109_(), this);
        if (menu == null) return OptionalInt.empty();
        f_8906_.m_9829_(new ClientboundOpenScreenPacket(id, menu.m_6772_(), provider.m_5446_()));
        f_36096_ = menu;
        return OptionalInt.of(id);
    }

    /**
     * m_5706_: attack. Posts AttackEntityEvent (cancel stops the blow), then hurts the target by the
     * player's attack damage.
     */
    public void m_5706_(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        target.m_6469_(m_269291_().m_269075_(this), (float) m_21051_(Attributes.f_22281_).m_22135_());
    }

    /**
     * m_36157_: interactOn. Posts EntityInteract (cancel stops it, answering its cancellation result), then lets the target handle the
     * right click.
     */
    public net.minecraft.world.InteractionResult m_36157_(Entity target, net.minecraft.world.InteractionHand hand) {
        var event = new net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, target);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        return target.m_6096_(this, hand);
    }

    /** m_9232_: hasDisconnected. */
    public boolean m_9232_() {
        return disconnected;
    }

    /** Marks the player gone, once the player list has let it go. */
    public void markDisconnected() {
        disconnected = true;
    }

    /**
     * m_8999_: teleportTo a level and position. Moving to another level posts EntityTravelToDimensionEvent first
     * (cancelling keeps the player where they are), takes the player out of the old one, into the new one, and
     * posts PlayerChangedDimensionEvent.
     */
    public void m_8999_(ServerLevel target, double x, double y, double z, float yaw, float pitch) {
        ServerLevel from = m_284548_();
        if (target != from && MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.EntityTravelToDimensionEvent(this, target.m_46472_()))) return;
        m_7678_(x, y, z, yaw, pitch);
        if (target == from) return;
        from.removeEntity(this);
        target.m_7967_(this);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), target.m_46472_()));
    }

    /** A dead player respawns at once as a new player entity (PlayerList.respawn). */
    @Override
    protected void afterDeath(DamageSource source) {
        m_213846_(Component.m_237113_(m_6302_() + " died (" + source.m_19385_() + ")"));
        f_8924_.m_6846_().respawn(this);
    }

    /**
     * m_9015_: restoreFrom, what the new player of a respawn takes over from the old one: the connection,
     * and the saved data without health and persistent data, as this stand-in's world keeps inventories
     * over a death. Of the persistent data only the "PlayerPersisted" section, kept for mods across
     * respawns, goes over; the rest is for the Clone event's listeners to carry.
     */
    public void m_9015_(ServerPlayer old) {
        CompoundTag tag = old.m_20240_(new CompoundTag());
        tag.m_128473_("Health");
        CompoundTag persisted = tag.m_128469_("ForgeData").m_128469_("PlayerPersisted");
        tag.m_128473_("ForgeData");
        m_20258_(tag);
        if (!persisted.m_128456_()) getPersistentData().m_128365_("PlayerPersisted", persisted);
        f_8906_ = old.f_8906_;
        f_8906_.f_9743_ = this;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        stats.m_12297_(Stats.f_12988_.m_12902_(Stats.f_144255_), 1);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("Dimension", m_9236_().m_46472_().m_135782_().toString());
        tag.m_128405_("playerGameType", f_8941_.m_9290_().getId());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        for (GameType t : GameType.values()) if (t.getId() == tag.m_128451_("playerGameType")) f_8941_.set(t);
    }

    /** The dimension a save names, or the overworld. */
    public static ResourceKey<Level> savedDimension(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
        return id == null ? Level.f_46428_ : ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, id);
    }
}
