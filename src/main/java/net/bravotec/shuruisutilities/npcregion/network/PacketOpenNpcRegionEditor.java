package net.bravotec.shuruisutilities.npcregion.network;

import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.hub.HubServer;
import net.bravotec.shuruisutilities.npcregion.ModuleNpcRegion;
import net.bravotec.shuruisutilities.npcregion.NpcRegion;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

/**
 * Server to client: open the NPC region editor on one region, carried whole as its saved JSON. The
 * editor's save comes back on the suite's editor packet under {@link #SCREEN}.
 */
public record PacketOpenNpcRegionEditor(String region) {

    public static final String SCREEN = "npcregion";

    /** Puts the message on the suite's channel; NetworkUtils.init calls it at the start. */
    public static void register() {
        NetworkUtils.toClient(PacketOpenNpcRegionEditor.class, PacketOpenNpcRegionEditor::encode, PacketOpenNpcRegionEditor::decode);
    }

    public static void sendTo(ServerPlayer player, NpcRegion region) {
        NetworkUtils.sendTo(new PacketOpenNpcRegionEditor(DataManager.getGson().toJson(region)), player);
    }

    /**
     * The editor's "save": the region's JSON as the editor holds it (the words of the arguments put
     * back together), kept under its name for a holder of su.npcregion.admin. Fields the editor
     * leaves out keep their value; an unknown region or a record that does not read changes nothing.
     */
    public static void save(ServerPlayer player, String action, List<String> args) {
        if (!action.equals("save") || !HubServer.has(player, ModuleNpcRegion.PERM_ADMIN)) return;
        NpcRegion region;
        try {
            JsonObject sent = JsonParser.parseString(String.join(" ", args)).getAsJsonObject();
            NpcRegion old = ModuleNpcRegion.getManager().get(sent.has("name") ? sent.get("name").getAsString() : null);
            if (old == null) {
                ChatOutputHandler.chatError(player, "The editor saved a region that does not exist.");
                return;
            }
            JsonObject merged = DataManager.getGson().toJsonTree(old).getAsJsonObject();
            sent.entrySet().forEach(e -> merged.add(e.getKey(), e.getValue()));
            region = DataManager.getGson().fromJson(merged, NpcRegion.class);
            region.sanitize();
        } catch (RuntimeException e) {
            ChatOutputHandler.chatError(player, "The editor's region could not be read: %s", e.getMessage());
            return;
        }
        if (region.boxes.isEmpty()) {
            ChatOutputHandler.chatError(player, "An NPC region needs at least one selection.");
            return;
        }
        ModuleNpcRegion.getManager().put(region);
        ChatOutputHandler.chatConfirmation(player, "Saved NPC region '%s'.", region.name);
    }

    public static void encode(PacketOpenNpcRegionEditor msg, FriendlyByteBuf buf) {
        buf.writeUtf(msg.region);
    }

    public static PacketOpenNpcRegionEditor decode(FriendlyByteBuf buf) {
        return new PacketOpenNpcRegionEditor(buf.readUtf());
    }
}
