// Stand-in for DragonMineZ's network channel.
package com.dragonminez.common.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import java.util.function.Supplier;

/** The mod's channel and its packets; registered when the mod is constructed. */
public final class NetworkHandler {

    private static final String VERSION = "1";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("dragonminez", "main"), () -> VERSION, VERSION::equals, VERSION::equals);

    private NetworkHandler() {}

    public static void register() {
        int id = 0;
        CHANNEL.registerMessage(id++, S2C.TriggerAnimationS2C.class, S2C.TriggerAnimationS2C::encode,
                S2C.TriggerAnimationS2C::decode, NetworkHandler::clientBound);
        CHANNEL.registerMessage(id++, S2C.DragonBallRadarS2C.class, S2C.DragonBallRadarS2C::encode,
                S2C.DragonBallRadarS2C::decode, NetworkHandler::clientBound);
        CHANNEL.registerMessage(id++, C2S.CreateCharacterC2S.class, C2S.CreateCharacterC2S::encode,
                C2S.CreateCharacterC2S::decode, C2S.CreateCharacterC2S::handle);
        CHANNEL.registerMessage(id++, S2C.SyncStatsS2C.class, S2C.SyncStatsS2C::encode, S2C.SyncStatsS2C::decode,
                NetworkHandler::clientBound);
        CHANNEL.registerMessage(id++, C2S.LockOnC2S.class, C2S.LockOnC2S::encode, C2S.LockOnC2S::decode,
                C2S.LockOnC2S::handle);
        CHANNEL.registerMessage(id, C2S.GrantWishC2S.class, C2S.GrantWishC2S::encode, C2S.GrantWishC2S::decode,
                C2S.GrantWishC2S::handle);
    }

    /** A packet for clients: what it does happens on the client, so the server only marks it handled. */
    private static <M> void clientBound(M message, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().setPacketHandled(true);
    }

    /** Sends the packet to everyone who sees the entity, and to the entity itself when it is a player. */
    public static <M> void sendToTrackingEntityAndSelf(M message, Entity entity) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> entity), message);
        if (entity instanceof ServerPlayer player) CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }
}
