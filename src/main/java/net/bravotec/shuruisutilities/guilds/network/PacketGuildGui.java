package net.bravotec.shuruisutilities.guilds.network;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import com.google.gson.Gson;

/** Server to client: opens the player or the admin guild screen with its data as JSON. */
public class PacketGuildGui {

    /** "player" or "admin". */
    public final String screen;
    public final String data;

    public PacketGuildGui(String screen, String data) {
        this.screen = screen;
        this.data = data;
    }

    public static PacketGuildGui player(GuildView view) {
        return new PacketGuildGui("player", new Gson().toJson(view));
    }

    public static PacketGuildGui admin(List<GuildSummary> guilds, GuildSalvageConfigView salvage) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("guilds", guilds);
        data.put("salvage", salvage);
        return new PacketGuildGui("admin", new Gson().toJson(data));
    }

    /** Puts the packet on the suite's channel; NetworkUtils.init calls it at the start. */
    public static void register() {
        NetworkUtils.toClient(PacketGuildGui.class, PacketGuildGui::encode, PacketGuildGui::decode);
    }

    public static void encode(PacketGuildGui msg, FriendlyByteBuf buf) {
        buf.writeUtf(msg.screen);
        buf.writeByteArray(msg.data.getBytes(StandardCharsets.UTF_8));
    }

    public static PacketGuildGui decode(FriendlyByteBuf buf) {
        return new PacketGuildGui(buf.readUtf(), new String(buf.readByteArray(), StandardCharsets.UTF_8));
    }
}
