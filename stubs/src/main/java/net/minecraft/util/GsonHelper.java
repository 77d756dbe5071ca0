// Stand-in for the host's JSON helpers that name the member a value was expected in.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.Reader;

public final class GsonHelper {
    private GsonHelper() {
    }

    /** m_13859_: parse a reader as a JSON object. */
    public static JsonObject m_13859_(Reader reader) {
        JsonElement e = JsonParser.parseReader(reader);
        if (!e.isJsonObject()) throw new JsonParseException("Expected a JSON object");
        return e.getAsJsonObject();
    }

    /** m_13930_: getAsJsonObject of a member. */
    public static JsonObject m_13930_(JsonObject json, String member) {
        if (!json.has(member)) throw new JsonSyntaxException("Missing " + member + ", expected to find a JsonObject");
        if (!json.get(member).isJsonObject()) throw new JsonSyntaxException("Expected " + member + " to be a JsonObject");
        return json.getAsJsonObject(member);
    }

    /** m_13933_: getAsJsonArray of a member. */
    public static JsonArray m_13933_(JsonObject json, String member) {
        if (!json.has(member)) throw new JsonSyntaxException("Missing " + member + ", expected to find a JsonArray");
        if (!json.get(member).isJsonArray()) throw new JsonSyntaxException("Expected " + member + " to be a JsonArray");
        return json.getAsJsonArray(member);
    }

    /** m_13824_: getAsInt of a member, or a fallback when absent. */
    public static int m_13824_(JsonObject json, String member, int fallback) {
        if (!json.has(member)) return fallback;
        JsonElement e = json.get(member);
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw new JsonSyntaxException("Expected " + member + " to be an Int");
        return e.getAsInt();
    }
}
