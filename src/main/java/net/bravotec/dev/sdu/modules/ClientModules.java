package net.bravotec.dev.sdu.modules;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

// Client-side copy of the disabled module keys.
public final class ClientModules {

    private ClientModules() {}

    // Replaced wholesale on each update, so a reader always sees one complete set.
    private static volatile Set<String> disabled = Collections.emptySet();

    /**
     * keys must not be null. Null and empty entries are dropped and the rest are lower-cased, so
     * lookups ignore case.
     */
    public static void accept(Set<String> keys) {
        Set<String> next = new HashSet<>();
        for (String key : keys) {
            if (key != null && !key.isEmpty()) {
                next.add(key.toLowerCase(Locale.ROOT));
            }
        }

        // The set is filled completely before this single write publishes it, so on() never sees a
        // half-built set.
        disabled = next;
    }

    // Back to everything on.
    public static void clear() {
        disabled = Collections.emptySet();
    }

    // A key is off when it, or any dotted prefix of it, is in the disabled set.
    public static boolean on(String key) {
        if (key == null || key.isEmpty()) {
            return true;
        }

        Set<String> off = disabled;
        if (off.isEmpty()) {
            return true;
        }

        // For "Sdu.Forms.Edit" this checks "sdu", then "sdu.forms", then "sdu.forms.edit", and the
        // first match turns the key off.
        String lower = key.toLowerCase(Locale.ROOT);
        int from = 0;
        while (true) {
            int dot = lower.indexOf('.', from);
            String segment = dot < 0 ? lower : lower.substring(0, dot);
            if (off.contains(segment)) {
                return false;
            }

            if (dot < 0) {
                return true;
            }

            from = dot + 1;
        }
    }
}
