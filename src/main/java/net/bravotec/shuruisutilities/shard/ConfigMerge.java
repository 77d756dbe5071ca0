package net.bravotec.shuruisutilities.shard;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

/**
 * The per-key three-way merge for SDU's JSON configuration files.
 *
 * <p>Where both sides changed the same key, the INCOMING value wins.
 */
public final class ConfigMerge {

    private ConfigMerge() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Whether this config path is merged key by key rather than replaced. */
    public static boolean isMergeFile(String key) {
        // A null path is never merged, so its file is replaced.
        if (key == null) return false;
        return switch (key) {
            case "config/sdu/form_combat.json",
                 "config/sdu/form_auras.json",
                 "config/sdu/form_quest_gates.json",
                 "config/sdu/form_level_gates.json",
                 "config/dragonminez/sdu_formtype_meta.json",
                 "config/dragonminez/skills.json",
                 "config/dragonminez/techniques.json" -> true;
            // Race files are merged when they sit under races/ and are either a stats.json or
            // inside /forms/. Example: ".../races/saiyan/forms/ssj.json" merges, while
            // ".../races/saiyan/other.json" does not.
            default -> {
                // config/dragonminez/races/<race>/stats.json and /forms/<form>.json
                if (key.startsWith("config/dragonminez/races/") && key.endsWith(".json")) {
                    if (key.endsWith("/stats.json")) yield true;
                    if (key.contains("/forms/")) yield true;
                }
                yield false;
            }
        };
    }

    /**
     * Merge by three sides. Returns the merged bytes, the incoming bytes when the local copy is not
     * a JSON object, or {@code null} when the incoming copy is not one (an array, a primitive, or a
     * document that will not parse).
     */
    public static byte[] merge(byte[] baseBytes, byte[] localBytes, byte[] incomingBytes) {
        // Incoming is checked first, so an unusable incoming copy gives null even when the local
        // copy is fine.
        JsonElement inc = parse(incomingBytes);
        if (inc == null || !inc.isJsonObject()) return null;
        JsonElement loc = parse(localBytes);
        if (loc == null || !loc.isJsonObject()) return incomingBytes;
        // A missing or non-object base is treated as empty. Every key present on both sides then
        // counts as changed on both, and incoming wins atomic values.
        JsonElement bas = parse(baseBytes);

        JsonObject merged = mergeObject(
                bas != null && bas.isJsonObject() ? bas.getAsJsonObject() : new JsonObject(),
                loc.getAsJsonObject(),
                inc.getAsJsonObject());
        // The output is pretty printed with HTML escaping off, so its layout can differ from both
        // inputs even when the values match.
        return GSON.toJson(merged).getBytes(StandardCharsets.UTF_8);
    }

    private static JsonObject mergeObject(JsonObject base, JsonObject local, JsonObject incoming) {
        JsonObject out = new JsonObject();
        // The TreeSet sorts the keys, so merged files come out in alphabetical key order rather
        // than input order.
        Set<String> keys = new TreeSet<>();
        keys.addAll(local.keySet());
        keys.addAll(incoming.keySet());

        // Deletions are not detected against base: a key the sender removed but local still has is
        // kept.
        for (String k : keys) {
            boolean inL = local.has(k);
            boolean inI = incoming.has(k);
            if (inL && inI) {
                out.add(k, mergeElement(base.get(k), local.get(k), incoming.get(k)));
            } else if (inL) {
                out.add(k, local.get(k));      // only here
            } else {
                out.add(k, incoming.get(k));   // added by the sender
            }
        }
        return out;
    }

    private static JsonElement mergeElement(JsonElement base, JsonElement local, JsonElement incoming) {
        // Only object pairs recurse. Arrays, primitives and mixed kinds are replaced whole.
        if (local != null && incoming != null && local.isJsonObject() && incoming.isJsonObject()) {
            JsonObject b = base != null && base.isJsonObject() ? base.getAsJsonObject() : new JsonObject();
            return mergeObject(b, local.getAsJsonObject(), incoming.getAsJsonObject());
        }
        // Anything else is atomic; when both sides changed it, incoming wins.
        if (base != null && incoming != null && base.equals(incoming)) return local;   // they did not touch it
        if (base != null && local != null && base.equals(local)) return incoming;      // we did not touch it
        return incoming;
    }

    private static JsonElement parse(byte[] bytes) {
        if (bytes == null) return null;
        try {
            return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
        } catch (Throwable t) {
            return null;
        }
    }
}
