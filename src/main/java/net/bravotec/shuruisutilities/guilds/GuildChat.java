package net.bravotec.shuruisutilities.guilds;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.chat.ChatChannels;
import net.bravotec.shuruisutilities.guilds.model.Guild;
import net.bravotec.shuruisutilities.guilds.model.GuildRelation;

/** Guild and ally chat: each player's chosen channel, and delivery to the online members. */
public final class GuildChat {

    public enum Channel { PUBLIC, GUILD, ALLY }

    /** Players not in the map chat in public. */
    private static final Map<UUID, Channel> channels = new ConcurrentHashMap<>();

    private GuildChat() {}

    public static Channel channelOf(UUID player) {
        return channels.getOrDefault(player, Channel.PUBLIC);
    }

    public static void setChannel(UUID player, Channel channel) {
        if (channel == Channel.PUBLIC) channels.remove(player);
        else channels.put(player, channel);
    }

    public static String formatGuild(String name, String msg) {
        return "\u00a72[Guild] \u00a7a" + name + "\u00a7f: " + msg;
    }

    public static String formatAlly(String name, String msg) {
        return "\u00a73[Ally] \u00a7b" + name + "\u00a7f: " + msg;
    }

    /**
     * One line a player sends with /gc or /ac: refused while the player is muted, as channel chat
     * is, and copied to social spies.
     */
    public static void speak(ServerPlayer sender, Guild g, Channel channel, String msg) {
        if (ChatChannels.refuseMuted(sender)) return;
        String name = sender.m_36316_().getName();
        if (channel == Channel.GUILD) sendToGuild(g, formatGuild(name, msg));
        else sendToAllies(g, formatAlly(name, msg));
        ChatChannels.send("spy", ChatChannels.formatSpyGuild(g.name, name, msg));
    }

    /** To every online member of the guild. */
    public static void sendToGuild(Guild g, String msg) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        Component line = Component.m_237113_(msg);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (g.isMember(p.m_20148_())) p.m_213846_(line);
        }
    }

    /** To every online member of the guild and of the guilds it is mutually allied with. */
    public static void sendToAllies(Guild g, String msg) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        Component line = Component.m_237113_(msg);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            Guild theirs = GuildManager.guildOf(p.m_20148_());
            if (theirs == null) continue;
            if (theirs.id.equals(g.id) || GuildManager.effectiveRelation(g, theirs) == GuildRelation.ALLY) {
                p.m_213846_(line);
            }
        }
    }
}
