/*
 * Built on the server from TokenBuffStore and written as four fixed-width fields, two doubles and
 * two longs, in the record's order; decode reads them back in that same order.
 */
package net.bravotec.dev.sdu.network;

import net.bravotec.dev.sdu.buff.TokenBuffStore;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Tells the client the strongest running token buff of each category and how long it has left, for its HUD. */
public record TokenBuffSyncPacket(double tp, long tpMillis, double stat, long statMillis) {

    /**
     * Per category: buffs of 0.25 ending in 60 s and 0.5 ending in 30 s give 0.5 and 30000; with
     * no running buff, both values are 0.
     */
    public static TokenBuffSyncPacket of(ServerPlayer player) {
        return new TokenBuffSyncPacket(
                TokenBuffStore.strongestActive(player, TokenBuffStore.Category.TP),
                TokenBuffStore.remainingMillis(player, TokenBuffStore.Category.TP),
                TokenBuffStore.strongestActive(player, TokenBuffStore.Category.STAT),
                TokenBuffStore.remainingMillis(player, TokenBuffStore.Category.STAT));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeDouble(tp);
        buf.writeLong(tpMillis);
        buf.writeDouble(stat);
        buf.writeLong(statMillis);
    }

    public static TokenBuffSyncPacket decode(FriendlyByteBuf buf) {
        return new TokenBuffSyncPacket(buf.readDouble(), buf.readLong(), buf.readDouble(), buf.readLong());
    }
}
