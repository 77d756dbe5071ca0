// Stand-in for DragonMineZ's server-to-client packets.
package com.dragonminez.common.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The packets the server sends to DragonMineZ clients. */
public final class S2C {

    private S2C() {}

    /**
     * Plays (or stops) an animation on a player's model for everyone who sees them; a duration of
     * -1 plays until stopped.
     */
    public record TriggerAnimationS2C(UUID playerId, AnimationType type, int variant, int duration, String animation) {

        public enum AnimationType { KI_ANIMATION, KI_ANIMATION_STOP }

        static void encode(TriggerAnimationS2C msg, FriendlyByteBuf buf) {
            buf.writeUUID(msg.playerId);
            buf.writeUtf(msg.type.name());
            buf.writeInt(msg.variant);
            buf.writeInt(msg.duration);
            buf.writeUtf(msg.animation);
        }

        static TriggerAnimationS2C decode(FriendlyByteBuf buf) {
            return new TriggerAnimationS2C(buf.readUUID(), AnimationType.valueOf(buf.readUtf()), buf.readInt(), buf.readInt(), buf.readUtf());
        }
    }

    /** Where the dragon balls of the player's level are, for the dragon radar. */
    public record DragonBallRadarS2C(List<BlockPos> balls) {

        static void encode(DragonBallRadarS2C msg, FriendlyByteBuf buf) {
            buf.writeInt(msg.balls.size());
            for (BlockPos pos : msg.balls) buf.writeBlockPos(pos);
        }

        static DragonBallRadarS2C decode(FriendlyByteBuf buf) {
            int n = buf.readInt();
            List<BlockPos> balls = new ArrayList<>(n);
            for (int i = 0; i < n; i++) balls.add(buf.readBlockPos());
            return new DragonBallRadarS2C(balls);
        }
    }

    /** A copy of a player's DragonMineZ data, so their client shows the values the server holds. */
    public record SyncStatsS2C(UUID playerId, net.minecraft.nbt.CompoundTag data) {

        static void encode(SyncStatsS2C msg, FriendlyByteBuf buf) {
            buf.writeUUID(msg.playerId);
            buf.writeNbt(msg.data);
        }

        static SyncStatsS2C decode(FriendlyByteBuf buf) {
            return new SyncStatsS2C(buf.readUUID(), buf.readNbt());
        }
    }
}
