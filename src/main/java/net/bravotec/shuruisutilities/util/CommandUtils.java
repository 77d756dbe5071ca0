package net.bravotec.shuruisutilities.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bravotec.shuruisutilities.core.commands.registration.SUCommandParsingException;

/**
 * Argument parsing shared by the SU commands.
 */
public class CommandUtils {

    /** One amount with its unit; a duration is one or more of these, as in "1d12h". */
    private static final Pattern PART = Pattern.compile("(\\d+)([smhdw])");

    /**
     * Reads a duration such as "30m", "2h", "1d" or "1d12h" (units s, m, h, d, w) and returns it in
     * milliseconds.
     */
    public static long parseTimeReadable(String text) throws SUCommandParsingException {
        String s = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) throw invalid(text);
        Matcher m = PART.matcher(s);
        long total = 0;
        int end = 0;
        while (m.find()) {
            // Anything between two parts ("1d x2h") is not a duration.
            if (m.start() != end) throw invalid(text);
            end = m.end();
            long amount;
            try {
                amount = Long.parseLong(m.group(1));
            } catch (NumberFormatException e) {
                throw invalid(text);
            }
            long unit = switch (m.group(2)) {
                case "s" -> 1000L;
                case "m" -> 60_000L;
                case "h" -> 3_600_000L;
                case "d" -> 86_400_000L;
                default -> 604_800_000L;
            };
            try {
                total = Math.addExact(total, Math.multiplyExact(amount, unit));
            } catch (ArithmeticException e) {
                throw invalid(text);
            }
        }
        if (end != s.length()) throw invalid(text);
        return total;
    }

    private static SUCommandParsingException invalid(String text) {
        return new SUCommandParsingException(String.format("Invalid time \"%s\". Use e.g. 30m, 2h, 1d.", text));
    }
}
