package net.bravotec.shuruisutilities.chat;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.util.PlayerUtil;
import net.bravotec.shuruisutilities.util.StringUtil;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Who talks where: each player's chat channel (public, staff or admin), who reads the staff and
 * admin channels, who spies on private messages and guild chat, and whether a player is muted.
 * Channel and spy choices last while the server runs; a mute lives in the player's persisted tag,
 * where /tempmute stores it.
 */
public final class ChatChannels {

    public enum Channel { PUBLIC, STAFF, ADMIN }

    public static final String PERM_ADMIN = "su.chat.admin";
    public static final String PERM_STAFF = "su.chat.staff";
    public static final String PERM_SPY = "su.chat.socialspy";

    private static final Map<UUID, Channel> CHANNELS = new ConcurrentHashMap<>();
    private static final Set<UUID> SPIES = ConcurrentHashMap.newKeySet();

    private ChatChannels() {}

    public static Channel channelOf(UUID id) {
        return CHANNELS.getOrDefault(id, Channel.PUBLIC);
    }

    public static void setChannel(UUID id, Channel channel) {
        if (channel == Channel.PUBLIC) CHANNELS.remove(id);
        else CHANNELS.put(id, channel);
    }

    public static boolean isSpy(UUID id) {
        return SPIES.contains(id);
    }

    public static void setSpy(UUID id, boolean on) {
        if (on) SPIES.add(id);
        else SPIES.remove(id);
    }

    /**
     * Whether a player receives a channel: "admin" needs su.chat.admin, "staff" su.chat.staff or
     * admin access, "spy" social spy switched on and su.chat.socialspy. Without the permission
     * system the operator level decides.
     */
    public static boolean canRead(ServerPlayer player, String channel) {
        return switch (channel) {
            case "admin" -> allowed(player, PERM_ADMIN);
            case "staff" -> allowed(player, PERM_STAFF) || allowed(player, PERM_ADMIN);
            case "spy" -> isSpy(player.m_20148_()) && allowed(player, PERM_SPY);
            default -> true;
        };
    }

    private static boolean allowed(ServerPlayer player, String node) {
        return APIRegistry.perms == null ? player.m_20310_(2) : APIRegistry.perms.checkPermission(player, node);
    }

    /** Sends a line to every online reader of the channel; admin and staff lines also go to the log. */
    public static void send(String channel, Component message) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (canRead(p, channel)) p.m_213846_(message);
        }
        if (!channel.equals("spy")) LoggingHandler.sulog.info("[{}] {}", channel, message.getString());
    }

    public static Component formatAdmin(String name, String message) {
        return Component.m_237113_("[Admin] " + name + ": " + message).m_130940_(ChatFormatting.RED);
    }

    public static Component formatStaff(String name, String message) {
        return Component.m_237113_("[Staff] " + name + ": " + message).m_130940_(ChatFormatting.AQUA);
    }

    public static Component formatSpyGuild(String guild, String name, String message) {
        return Component.m_237113_("[Spy] [" + guild + "] " + name + ": " + message).m_130940_(ChatFormatting.GRAY);
    }

    public static Component formatSpyMessage(String from, String to, Component message) {
        return Component.m_237113_("[Spy] " + from + " -> " + to + ": ").m_7220_(message).m_130940_(ChatFormatting.GRAY);
    }

    /**
     * Seconds of mute the player has left, 0 when they may talk. A mute whose time has run out is
     * cleared from the tag here, so it ends at the first message after it expires.
     */
    public static long muteSecondsLeft(ServerPlayer player) {
        CompoundTag tag = PlayerUtil.getPersistedTag(player, false);
        if (!tag.m_128471_("mute")) return 0;
        long left = tag.m_128454_("muteUntil") - System.currentTimeMillis();
        if (left > 0) return (left + 999) / 1000;
        CompoundTag live = PlayerUtil.getPersistedTag(player, true);
        live.m_128473_("mute");
        live.m_128473_("muteUntil");
        return 0;
    }

    /** Tells a muted player so and returns true; false when they may talk. */
    public static boolean refuseMuted(ServerPlayer player) {
        long left = muteSecondsLeft(player);
        if (left <= 0) return false;
        player.m_213846_(Component.m_237113_("You are muted for another " + StringUtil.formatDuration(left) + ".")
                .m_130940_(ChatFormatting.RED));
        return true;
    }
}
