package net.bravotec.dev.shuruis_raid_bosses.util;

import net.minecraft.network.chat.Component;

/** Text helpers for the raid half: admin-typed colour codes and short durations. */
public final class TextUtil {

    private TextUtil() {}

    /** Text as typed by an admin, with its {@code &}-colour codes turned into the game's section codes. */
    public static Component color(String text) {
        if (text == null) return Component.m_237113_("");
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only a code character after '&' is a colour; a lone '&' stays as typed.
            if (c == '&' && i + 1 < text.length() && "0123456789abcdefklmnorABCDEFKLMNOR".indexOf(text.charAt(i + 1)) >= 0) {
                out.append('\u00a7').append(Character.toLowerCase(text.charAt(++i)));
            } else {
                out.append(c);
            }
        }
        return Component.m_237113_(out.toString());
    }

    /** Seconds as "1h 2m 3s", leaving out the leading units that are zero. */
    public static String formatDuration(long seconds) {
        long s = Math.max(0, seconds);
        long h = s / 3600, m = s % 3600 / 60;
        if (h > 0) return h + "h " + m + "m " + s % 60 + "s";
        if (m > 0) return m + "m " + s % 60 + "s";
        return s + "s";
    }
}
