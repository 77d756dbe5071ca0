package net.bravotec.dev.shuruis_dmz_dungeons.network;

import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;

/** The dungeon half's packets, on the suite's channel. */
public final class SddNet {

    /** Puts the packets on the suite's channel; NetworkUtils.init calls it at the start. */
    public static void register() {
        NetworkUtils.toClient(CrateRollPacket.class, CrateRollPacket::encode, CrateRollPacket::decode);
    }

    private SddNet() {}

    public static void sendToPlayer(Object packet, ServerPlayer player) {
        NetworkUtils.sendTo(packet, player);
    }
}
