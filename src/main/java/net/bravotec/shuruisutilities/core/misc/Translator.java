package net.bravotec.shuruisutilities.core.misc;

import java.util.Locale;

/** Formats a message with printf-style arguments, the same way on every server whatever its locale. */
public final class Translator {

    private Translator() {}

    public static String format(String fmt, Object... args) {
        return args == null || args.length == 0 ? fmt : String.format(Locale.ROOT, fmt, args);
    }
}
