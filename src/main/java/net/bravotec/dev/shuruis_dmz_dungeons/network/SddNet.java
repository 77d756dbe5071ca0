package net.bravotec.dev.shuruis_dmz_dungeons.network;

import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;

/** The dungeon half's packets, on the suite's channel. */
public final class SddNet {

    static {
        NetworkUtils.toClient(CrateRollPacket.class, CrateRollPacket::encode, CrateRollPacket::decode);
    }

    private SddNet() {}

    public static void sendToPlayer(Object packet, ServerPlayer player) {
        NetworkUtils.sendTo(packet, player);
    }
}
