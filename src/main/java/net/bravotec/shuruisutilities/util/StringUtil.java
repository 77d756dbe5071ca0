package net.bravotec.shuruisutilities.util;

/** Text helpers. */
public final class StringUtil {

    private StringUtil() {}

    /** A number of seconds as "1d 2h 3m 4s", leaving out the leading units that are zero; "0s" for none. */
    public static String formatDuration(long seconds) {
        if (seconds <= 0) return "0s";
        long days = seconds / 86_400;
        long hours = seconds % 86_400 / 3_600;
        long minutes = seconds % 3_600 / 60;
        long secs = seconds % 60;
        StringBuilder out = new StringBuilder();
        if (days > 0) out.append(days).append("d ");
        if (days > 0 || hours > 0) out.append(hours).append("h ");
        if (days > 0 || hours > 0 || minutes > 0) out.append(minutes).append("m ");
        out.append(secs).append('s');
        return out.toString();
    }
}
