package net.bravotec.shuruisutilities.shard;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;

/** Server to client: the players of twin servers near the viewer, replacing the ghosts shown so far. */
public record PacketGhosts(List<Ghost> ghosts) {

    /** Puts the message on the suite's channel; NetworkUtils.init calls it at the start. */
    public static void register() {
        NetworkUtils.toClient(PacketGhosts.class, PacketGhosts::encode, PacketGhosts::decode);
    }

    /** One player of a twin server, where they stand and how they look. */
    public record Ghost(UUID id, String name, float x, float y, float z, float yaw, float pitch, String race,
                        String gender, int bodyType, String form, String formGroup, String appearance, String armor) {}

    public static void encode(PacketGhosts msg, FriendlyByteBuf buf) {
        buf.writeVarInt(msg.ghosts.size());
        for (Ghost g : msg.ghosts) {
            buf.writeUUID(g.id());
            buf.writeUtf(g.name());
            buf.writeFloat(g.x());
            buf.writeFloat(g.y());
            buf.writeFloat(g.z());
            buf.writeFloat(g.yaw());
            buf.writeFloat(g.pitch());
            buf.writeUtf(g.race());
            buf.writeUtf(g.gender());
            buf.writeVarInt(g.bodyType());
            buf.writeUtf(g.form());
            buf.writeUtf(g.formGroup());
            buf.writeUtf(g.appearance());
            buf.writeUtf(g.armor());
        }
    }

    public static PacketGhosts decode(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        List<Ghost> ghosts = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            ghosts.add(new Ghost(buf.readUUID(), buf.readUtf(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readUtf(), buf.readUtf(), buf.readVarInt(), buf.readUtf(),
                    buf.readUtf(), buf.readUtf(), buf.readUtf()));
        }
        return new PacketGhosts(ghosts);
    }
}
