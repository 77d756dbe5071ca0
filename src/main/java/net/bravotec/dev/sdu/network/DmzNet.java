package net.bravotec.dev.sdu.network;

import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.bravotec.dev.sdu.event.WaypointTracker;

/**
 * SDU's own network channel, apart from the SU one. Everything on it goes from the server to the
 * client: the DMZ stat sheet of another player (/dmzinfo), the dodge animation, the token buff HUD and the waypoints.
 */
public final class DmzNet {

    private static final String PROTOCOL = "1";

    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("dmz_ragnarok", "sdu"), () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

    private static int nextId;

    private DmzNet() {}

    /** Registers the channel's messages from the first id on, in a fixed order; the mod calls it as it is built. */
    public static synchronized void init() {
        nextId = 0;
        toClient(PlayerInfoPacket.class, PlayerInfoPacket::encode, PlayerInfoPacket::decode);
        toClient(DodgeAnimationPacket.class, DodgeAnimationPacket::encode, DodgeAnimationPacket::decode);
        toClient(TokenBuffSyncPacket.class, TokenBuffSyncPacket::encode, TokenBuffSyncPacket::decode);
        toClient(WaypointTracker.PacketWaypoints.class, WaypointTracker.PacketWaypoints::encode, WaypointTracker.PacketWaypoints::decode);
    }

    /** Registers a server-to-client message; the server side only marks it handled. */
    private static <M> void toClient(Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                                 Function<FriendlyByteBuf, M> decoder) {
        CHANNEL.registerMessage(nextId++, type, encoder, decoder, (msg, ctx) -> ctx.get().setPacketHandled(true));
    }

    public static void sendToPlayer(Object msg, ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    /** Opens the viewer's DMZ stat sheet of another player, from that player's saved DMZ data. */
    public static void sendPlayerInfo(ServerPlayer viewer, String name, UUID id, CompoundTag stats) {
        sendToPlayer(new PlayerInfoPacket(name, id, stats == null ? new CompoundTag() : stats), viewer);
    }

    /** Plays the dodge animation (to the left or right) on an entity for everyone who sees it. */
    public static void sendDodgeAnimation(Entity entity, boolean left) {
        DodgeAnimationPacket msg = new DodgeAnimationPacket(entity.m_19879_(), left);
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> entity), msg);
        if (entity instanceof ServerPlayer player) sendToPlayer(msg, player);
    }

    public record PlayerInfoPacket(String name, UUID id, CompoundTag stats) {

        static void encode(PlayerInfoPacket msg, FriendlyByteBuf buf) {
            buf.writeUtf(msg.name);
            buf.writeUUID(msg.id);
            buf.writeNbt(msg.stats);
        }

        static PlayerInfoPacket decode(FriendlyByteBuf buf) {
            return new PlayerInfoPacket(buf.readUtf(), buf.readUUID(), buf.readNbt());
        }
    }

    public record DodgeAnimationPacket(int entityId, boolean left) {

        static void encode(DodgeAnimationPacket msg, FriendlyByteBuf buf) {
            buf.writeInt(msg.entityId);
            buf.writeBoolean(msg.left);
        }

        static DodgeAnimationPacket decode(FriendlyByteBuf buf) {
            return new DodgeAnimationPacket(buf.readInt(), buf.readBoolean());
        }
    }
}
