package net.bravotec.shuruisutilities.commons.network;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.bravotec.dev.shuruis_dmz_dungeons.network.SddNet;
import net.bravotec.shuruisutilities.auction.network.PacketOpenAuction;
import net.bravotec.shuruisutilities.combat.MeleeClashService;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.economy.PacketZeniSync;
import net.bravotec.shuruisutilities.gravitychamber.PacketOpenChamberSpar;
import net.bravotec.shuruisutilities.guilds.network.PacketGuildClaims;
import net.bravotec.shuruisutilities.guilds.network.PacketGuildGui;
import net.bravotec.shuruisutilities.guilds.raid.clone.PacketCloneAppearance;
import net.bravotec.shuruisutilities.hologram.HologramGifs.PacketHologramImage;
import net.bravotec.shuruisutilities.hologram.HologramManager.PacketHologramBillboards;
import net.bravotec.shuruisutilities.hub.PacketEditorAction;
import net.bravotec.shuruisutilities.hub.PacketEditorData;
import net.bravotec.shuruisutilities.npcregion.network.PacketNpcRegionSync;
import net.bravotec.shuruisutilities.npcregion.network.PacketOpenNpcRegionEditor;
import net.bravotec.shuruisutilities.prestige.PrestigeManager.PacketRaceLock;
import net.bravotec.shuruisutilities.prestige.PrestigeManager.PacketTpMult;
import net.bravotec.shuruisutilities.ranks.PacketRankSync;
import net.bravotec.shuruisutilities.ranks.RankAssetServer.PacketRankBadge;
import net.bravotec.shuruisutilities.shard.PacketGhosts;
import net.bravotec.shuruisutilities.staff.PacketStaffHud;
import net.bravotec.shuruisutilities.tablist.PacketTabListBanner;
import net.bravotec.shuruisutilities.trade.network.PacketOpenTrade;

/**
 * The suite's network channel. Its messages are registered here as the mod is built, in one fixed
 * order, so a client and a server number them alike whatever runs first; only the permission
 * editor's messages are registered by its module as it is built, after these. Server-to-client
 * messages are only ever sent from the server, so their server-side handler just marks them
 * handled; client-to-server messages are decoded and handed to their server entry.
 */
public final class NetworkUtils {

    private NetworkUtils() {}

    private static final String PROTOCOL = "1";

    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
            new ResourceLocation(ShuruisUtilities.MODID, "main"), () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

    private static int nextId;

    /** Registers the suite's messages from the first id on; the mod calls it as it is built. */
    public static synchronized void init() {
        nextId = 0;
        toServer(PacketEditorAction.class, PacketEditorAction::encode, PacketEditorAction::decode, PacketEditorAction::handle);
        PacketEditorData.register();
        PacketOpenTrade.register();
        PacketOpenAuction.register();
        PacketZeniSync.register();
        PacketGuildClaims.register();
        PacketGuildGui.register();
        PacketCloneAppearance.register();
        PacketOpenChamberSpar.register();
        MeleeClashService.register();
        PacketTpMult.register();
        PacketRaceLock.register();
        PacketRankSync.register();
        PacketRankBadge.register();
        PacketStaffHud.register();
        PacketTabListBanner.register();
        PacketHologramImage.register();
        PacketHologramBillboards.register();
        PacketNpcRegionSync.register();
        PacketOpenNpcRegionEditor.register();
        PacketGhosts.register();
        SddNet.register();
    }

    public static void sendTo(Object msg, ServerPlayer player) {
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    public static synchronized <M> void toServer(Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                                 Function<FriendlyByteBuf, M> decoder,
                                                 BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        INSTANCE.registerMessage(nextId++, type, encoder, decoder, handler);
    }

    public static synchronized <M> void toClient(Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                                 Function<FriendlyByteBuf, M> decoder) {
        INSTANCE.registerMessage(nextId++, type, encoder, decoder, (msg, ctx) -> ctx.get().setPacketHandled(true));
    }
}
