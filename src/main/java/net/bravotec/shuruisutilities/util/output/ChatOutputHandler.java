package net.bravotec.shuruisutilities.util.output;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Every message the SU half sends a player or a command source goes through here, so errors,
 * confirmations, notifications and warnings keep one colour each across the suite.
 *
 * <p>The chat methods take a printf-style format; with no arguments the text is sent as it is, so a
 * message that happens to hold a '%' is not mangled.
 */
public final class ChatOutputHandler {

    private ChatOutputHandler() {}

    private static final ChatFormatting ERROR = ChatFormatting.RED;
    private static final ChatFormatting CONFIRMATION = ChatFormatting.GREEN;
    private static final ChatFormatting NOTIFICATION = ChatFormatting.AQUA;
    private static final ChatFormatting WARNING = ChatFormatting.YELLOW;

    /** '&' followed by a colour or style code, as operators write them in configs and commands. */
    private static final Pattern AMPERSAND_CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    /** A section-sign code as the client reads it. */
    private static final Pattern SECTION_CODE = Pattern.compile("\u00a7[0-9a-fk-orA-FK-OR]");
    private static final Pattern URL = Pattern.compile("https?://\\S+");

    // ---- coloured chat lines ------------------------------------------------

    public static void chatError(CommandSourceStack src, String fmt, Object... args) {
        src.m_81352_(coloured(format(fmt, args), ERROR));
    }

    public static void chatError(Player player, String fmt, Object... args) {
        send(player, coloured(format(fmt, args), ERROR));
    }

    public static void chatConfirmation(CommandSourceStack src, String fmt, Object... args) {
        send(src, coloured(format(fmt, args), CONFIRMATION));
    }

    public static void chatConfirmation(Player player, String fmt, Object... args) {
        send(player, coloured(format(fmt, args), CONFIRMATION));
    }

    public static void chatNotification(CommandSourceStack src, String fmt, Object... args) {
        send(src, coloured(format(fmt, args), NOTIFICATION));
    }

    public static void chatNotification(Player player, String fmt, Object... args) {
        send(player, coloured(format(fmt, args), NOTIFICATION));
    }

    public static void chatWarning(CommandSourceStack src, String fmt, Object... args) {
        send(src, coloured(format(fmt, args), WARNING));
    }

    public static void chatWarning(Player player, String fmt, Object... args) {
        send(player, coloured(format(fmt, args), WARNING));
    }

    /** A warning line as a component, for callers that hand it on (to another shard, for one). */
    public static Component warning(String text) {
        return coloured(text, WARNING);
    }

    // ---- plain output --------------------------------------------------------

    public static void sendMessage(CommandSourceStack src, String text) {
        send(src, Component.m_237113_(text));
    }

    public static void sendMessage(CommandSourceStack src, Component message) {
        send(src, message);
    }

    /** Sends a component that the caller has already styled (and so must not be re-coloured). */
    public static void sendMessageI(CommandSourceStack src, Component message) {
        send(src, message);
    }

    /** Sends a message to every player on this server. */
    public static void broadcast(Component message) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) p.m_213846_(message);
    }

    // ---- text helpers --------------------------------------------------------

    /** Turns '&'-codes into the section-sign codes the client renders. */
    public static String formatColors(String text) {
        if (text == null) return null;
        return AMPERSAND_CODE.matcher(text).replaceAll("\u00a7$1");
    }

    /** Removes every section-sign code, leaving the plain text. */
    public static String stripFormatting(String text) {
        if (text == null) return null;
        return SECTION_CODE.matcher(text).replaceAll("");
    }

    /** The text with each web address made clickable, so a player can open it from chat. */
    public static Component filterChatLinks(String text) {
        MutableComponent out = Component.m_237113_("");
        Matcher m = URL.matcher(text);
        int last = 0;
        while (m.find()) {
            if (m.start() > last) out.m_7220_(Component.m_237113_(text.substring(last, m.start())));
            String url = m.group();
            out.m_7220_(Component.m_237113_(url).m_130940_(ChatFormatting.AQUA)
                    .m_130938_(s -> s.m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, url))));
            last = m.end();
        }
        if (last < text.length()) out.m_7220_(Component.m_237113_(text.substring(last)));
        return out;
    }

    // ---- internals -----------------------------------------------------------

    private static String format(String fmt, Object... args) {
        if (fmt == null) return "";
        return args == null || args.length == 0 ? fmt : String.format(fmt, args);
    }

    private static MutableComponent coloured(String text, ChatFormatting colour) {
        return Component.m_237113_(formatColors(text)).m_130940_(colour);
    }

    private static void send(CommandSourceStack src, Component message) {
        src.m_288197_(() -> message, false);
    }

    /** Only a player on this server has a connection to send to. */
    private static void send(Player player, Component message) {
        if (player instanceof ServerPlayer sp) sp.m_213846_(message);
    }
}
