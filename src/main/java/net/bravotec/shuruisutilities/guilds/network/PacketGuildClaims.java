package net.bravotec.shuruisutilities.guilds.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;

/** Server to client: the claimed chunks for the map overlay, tinted for the viewer. */
public class PacketGuildClaims {

    public record Row(String dim, int cx, int cz, int argb, String guildName) {}

    public final List<Row> rows;

    public PacketGuildClaims(List<Row> rows) {
        this.rows = rows;
    }

    /** Puts the packet on the suite's channel; NetworkUtils.init calls it at the start. */
    public static void register() {
        NetworkUtils.toClient(PacketGuildClaims.class, PacketGuildClaims::encode, PacketGuildClaims::decode);
    }

    public static void encode(PacketGuildClaims msg, FriendlyByteBuf buf) {
        buf.writeVarInt(msg.rows.size());
        for (Row r : msg.rows) {
            buf.writeUtf(r.dim());
            buf.writeInt(r.cx());
            buf.writeInt(r.cz());
            buf.writeInt(r.argb());
            buf.writeUtf(r.guildName());
        }
    }

    public static PacketGuildClaims decode(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        List<Row> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            rows.add(new Row(buf.readUtf(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readUtf()));
        }
        return new PacketGuildClaims(rows);
    }
}
