package net.bravotec.shuruisutilities.ragnarok;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The display models an RGNPC can wear. A gated model needs the full key on the server. The
 * models' art ships with the client resource pack; each model's default texture has its own id.
 */
public final class RgNpcModels {

    /** Model id to whether it is gated. */
    private static final Map<String, Boolean> MODELS = new LinkedHashMap<>();

    static {
        MODELS.put("warrior", false);
        MODELS.put("elder", false);
        MODELS.put("soldier", false);
        MODELS.put("overlord", true);
    }

    private RgNpcModels() {
    }

    public static List<String> ids() {
        return Collections.unmodifiableList(new ArrayList<>(MODELS.keySet()));
    }

    /** The ids a server may spawn: all of them with the key present, else the ungated ones. */
    public static List<String> availableIds(boolean keyPresent) {
        List<String> out = new ArrayList<>();
        MODELS.forEach((id, gated) -> {
            if (keyPresent || !gated) out.add(id);
        });
        return out;
    }

    public static boolean isValidId(String id) {
        return id != null && MODELS.containsKey(id);
    }

    public static boolean isGated(String id) {
        return Boolean.TRUE.equals(MODELS.get(id));
    }

    /** The texture id lower-cased, or "" when it holds anything but letters, digits and {@code . _ -}. */
    public static String sanitize(String raw) {
        if (raw == null) return "";
        String t = raw.trim().toLowerCase(Locale.ROOT);
        return t.matches("[a-z0-9._-]+") ? t : "";
    }

    public static String defaultTexture(String id) {
        return id;
    }
}
