package net.bravotec.shuruisutilities.ranks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;

/** Server to client: the whole player-to-rank map; the client draws each player's rank badge from it. */
public record PacketRankSync(Map<UUID, String> ranks) {

    /** Puts the message on the suite's channel; NetworkUtils.init calls it at the start. */
    public static void register() {
        NetworkUtils.toClient(PacketRankSync.class, PacketRankSync::encode, PacketRankSync::decode);
    }

    public static void encode(PacketRankSync msg, FriendlyByteBuf buf) {
        buf.writeVarInt(msg.ranks.size());
        msg.ranks.forEach((id, rank) -> { buf.writeUUID(id); buf.writeUtf(rank); });
    }

    public static PacketRankSync decode(FriendlyByteBuf buf) {
        Map<UUID, String> ranks = new HashMap<>();
        for (int n = buf.readVarInt(); n > 0; n--) ranks.put(buf.readUUID(), buf.readUtf());
        return new PacketRankSync(ranks);
    }
}
