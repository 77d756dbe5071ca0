package net.bravotec.shuruisutilities.gravitychamber;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;

/** Server to client: the chamber's member picker, the players a copy can be made of. */
public record PacketOpenChamberSpar(BlockPos pos, List<Candidate> candidates) {

    public record Candidate(UUID id, String name) {}

    /** Puts the message on the suite's channel; NetworkUtils.init calls it at the start. */
    public static void register() {
        NetworkUtils.toClient(PacketOpenChamberSpar.class, PacketOpenChamberSpar::encode, PacketOpenChamberSpar::decode);
    }

    public static void encode(PacketOpenChamberSpar msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.pos.m_123341_());
        buf.writeInt(msg.pos.m_123342_());
        buf.writeInt(msg.pos.m_123343_());
        buf.writeVarInt(msg.candidates.size());
        for (Candidate c : msg.candidates) {
            buf.writeUUID(c.id);
            buf.writeUtf(c.name);
        }
    }

    public static PacketOpenChamberSpar decode(FriendlyByteBuf buf) {
        BlockPos pos = new BlockPos(buf.readInt(), buf.readInt(), buf.readInt());
        List<Candidate> list = new ArrayList<>();
        for (int i = buf.readVarInt(); i > 0; i--) list.add(new Candidate(buf.readUUID(), buf.readUtf()));
        return new PacketOpenChamberSpar(pos, list);
    }
}
