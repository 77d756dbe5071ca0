package net.bravotec.shuruisutilities.npcregion.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.npcregion.NpcRegion;

/** Server to client: open the NPC region editor on one region, carried whole as its saved JSON. */
public record PacketOpenNpcRegionEditor(String region) {

    /** Puts the message on the suite's channel; NetworkUtils.init calls it at the start. */
    public static void register() {
        NetworkUtils.toClient(PacketOpenNpcRegionEditor.class, PacketOpenNpcRegionEditor::encode, PacketOpenNpcRegionEditor::decode);
    }

    public static void sendTo(ServerPlayer player, NpcRegion region) {
        NetworkUtils.sendTo(new PacketOpenNpcRegionEditor(DataManager.getGson().toJson(region)), player);
    }

    public static void encode(PacketOpenNpcRegionEditor msg, FriendlyByteBuf buf) {
        buf.writeUtf(msg.region);
    }

    public static PacketOpenNpcRegionEditor decode(FriendlyByteBuf buf) {
        return new PacketOpenNpcRegionEditor(buf.readUtf());
    }
}
