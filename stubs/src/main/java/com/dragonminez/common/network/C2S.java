// Stand-in for DragonMineZ's client-to-server packets: what its character screen, lock-on key and wish screen send.
package com.dragonminez.common.network;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.WishManager;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkEvent;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

/** The packets DragonMineZ clients send. */
public final class C2S {

    private C2S() {}

    /** The character creation screen's answer; a player makes one character, later packets are ignored. */
    public record CreateCharacterC2S(String race, String gender, int bodyType) {

        static void encode(CreateCharacterC2S msg, FriendlyByteBuf buf) {
            buf.writeUtf(msg.race);
            buf.writeUtf(msg.gender);
            buf.writeInt(msg.bodyType);
        }

        static CreateCharacterC2S decode(FriendlyByteBuf buf) {
            return new CreateCharacterC2S(buf.readUtf(), buf.readUtf(), buf.readInt());
        }

        static void handle(CreateCharacterC2S msg, Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer player = ctx.get().getSender();
            ctx.get().enqueueWork(() -> stats(player).ifPresent(stats -> {
                if (!stats.getStatus().isHasCreatedCharacter()) stats.getCharacter().create(msg.race, msg.gender, msg.bodyType);
            }));
            ctx.get().setPacketHandled(true);
        }
    }

    /** The lock-on key: the entity the player's techniques home in on, 0 to release the lock. */
    public record LockOnC2S(int entityId) {

        static void encode(LockOnC2S msg, FriendlyByteBuf buf) {
            buf.writeInt(msg.entityId);
        }

        static LockOnC2S decode(FriendlyByteBuf buf) {
            return new LockOnC2S(buf.readInt());
        }

        static void handle(LockOnC2S msg, Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer player = ctx.get().getSender();
            ctx.get().enqueueWork(() -> stats(player).ifPresent(stats -> stats.getTechniques().setHomingTargetId(msg.entityId)));
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * The dragon's wish screen: the player picks wish {@code index} of the screen's list. It is
     * granted and {@link DMZEvent.WishGrantedEvent} posted; an index the list does not hold is ignored.
     */
    public record GrantWishC2S(String screen, int index) {

        static void encode(GrantWishC2S msg, FriendlyByteBuf buf) {
            buf.writeUtf(msg.screen);
            buf.writeInt(msg.index);
        }

        static GrantWishC2S decode(FriendlyByteBuf buf) {
            return new GrantWishC2S(buf.readUtf(), buf.readInt());
        }

        static void handle(GrantWishC2S msg, Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer player = ctx.get().getSender();
            ctx.get().enqueueWork(() -> {
                List<Wish> wishes = WishManager.getAllWishes().getOrDefault(msg.screen, List.of());
                if (msg.index < 0 || msg.index >= wishes.size()) return;
                wishes.get(msg.index).grant(player);
                MinecraftForge.EVENT_BUS.post(new DMZEvent.WishGrantedEvent(player));
            });
            ctx.get().setPacketHandled(true);
        }
    }

    private static Optional<StatsData> stats(ServerPlayer player) {
        return player.getCapability(StatsCapability.INSTANCE).resolve();
    }
}
