package net.bravotec.shuruisutilities.ranks;

import java.io.IOException;
import java.nio.file.Files;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/** Pushes the rank badge images to clients, one message per badge, so they can draw ranks the server defines. */
public final class RankAssetServer {
    private RankAssetServer() {}

    /** Server to client: one badge image. */
    public record PacketRankBadge(String rank, byte[] png) {
        /** Puts the message on the suite's channel; NetworkUtils.init calls it at the start. */
        public static void register() {
            NetworkUtils.toClient(PacketRankBadge.class, (m, buf) -> { buf.writeUtf(m.rank); buf.writeByteArray(m.png); },
                    buf -> new PacketRankBadge(buf.readUtf(), buf.readByteArray()));
        }
    }

    public static void sendTo(ServerPlayer player) {
        for (RankManager.Rank r : RankManager.all()) {
            try {
                NetworkUtils.sendTo(new PacketRankBadge(r.name(), Files.readAllBytes(r.badge().toPath())), player);
            } catch (IOException e) {
                LoggingHandler.sulog.warn("[Ranks] Could not read badge {}: {}", r.badge(), e.toString());
            }
        }
    }

    /** Re-reads the badge folder and sends it to everyone online, then the rank map that may name new badges. */
    public static void reload() {
        RankManager.loadIndex();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) sendTo(p);
        ModuleRanks.broadcast();
    }
}
