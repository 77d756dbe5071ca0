/*
 * Sends one player a single packet listing every parseable claimed chunk of every guild, each
 * tinted by how the viewer's guild relates to the owning guild. Claim keys are stored as strings
 * and are split here into dimension and chunk coordinates. Malformed keys are dropped without
 * error. sendToAll repeats the full rebuild and send for each online player.
 */
package net.bravotec.shuruisutilities.guilds.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.guilds.GuildManager;
import net.bravotec.shuruisutilities.guilds.model.Guild;
import net.bravotec.shuruisutilities.guilds.model.GuildRelation;

/**
 * Server helper to (re)broadcast the global claim map to players.
 */
public final class GuildClaimSync {

    private GuildClaimSync() {}

    // ARGB tints for claimed chunks, by the viewer's relation to the owning guild.
    private static final int OWN = 0x55FF5580, ALLY = 0x5B8CFF80, TRUCE = 0x55E0E080,
            ENEMY = 0xFF555580, NEUTRAL = 0xFFFFFF80;

    /**
     * A viewer with no guild (null) sees every claim as neutral. The owner must be non-null
     * because its id is read unconditionally.
     */
    private static int colorFor(Guild viewer, Guild owner) {
        if (viewer != null && viewer.id.equals(owner.id)) return OWN;
        GuildRelation rel = viewer == null ? GuildRelation.NEUTRAL : GuildManager.effectiveRelation(viewer, owner);
        return switch (rel) {
            case ALLY -> ALLY;
            case ENEMY -> ENEMY;
            case TRUCE -> TRUCE;
            default -> NEUTRAL;
        };
    }

    /**
     * The row list is rebuilt from scratch on each call, so the packet size grows with the total
     * number of claims across all guilds.
     */
    public static void sendTo(ServerPlayer viewer) {
        Guild viewerGuild = GuildManager.guildOf(viewer.m_20148_());
        List<PacketGuildClaims.Row> rows = new ArrayList<>();
        for (Guild g : GuildManager.allGuilds()) {
            int color = colorFor(viewerGuild, g);
            for (String key : g.claims) {
                // key = "dimension;cx;cz"; parse from the end since the
                // numeric parts are at the tail.
                int lastSep = key.lastIndexOf(';');
                // Parsing from the tail lets the dimension part itself contain semicolons. For
                // example, "minecraft:overworld;3;-7" gives dimension "minecraft:overworld", cx 3
                // and cz -7.
                int prevSep = key.lastIndexOf(';', lastSep - 1);
                // A key with fewer than two semicolons yields prevSep of -1 and is skipped. With
                // no semicolon at all, the search starts from -2 and also returns -1.
                if (prevSep < 0 || lastSep < 0) continue;
                // Non-numeric coordinate text throws NumberFormatException, and only that key is
                // dropped. The remaining claims are still sent.
                try {
                    String dim = key.substring(0, prevSep);
                    int cx = Integer.parseInt(key.substring(prevSep + 1, lastSep));
                    int cz = Integer.parseInt(key.substring(lastSep + 1));
                    rows.add(new PacketGuildClaims.Row(dim, cx, cz, color, g.name));
                } catch (NumberFormatException ignored) {}
            }
        }
        NetworkUtils.INSTANCE.send(PacketDistributor.PLAYER.with(() -> viewer), new PacketGuildClaims(rows));
    }

    public static void sendToAll() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // When no server is running, nothing is sent and the call returns quietly.
        if (server == null) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) sendTo(p);
    }
}
