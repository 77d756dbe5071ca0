// Stand-in for the host's chat text: literal or translated text with a style and appended parts.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.List;

public interface Component extends com.mojang.brigadier.Message {

    /** The text with translations resolved and arguments filled in, appended parts included. */
    String getString();

    /** The style (m_7383_: getStyle). */
    Style m_7383_();

    /** The appended parts (m_7360_: getSiblings). */
    List<Component> m_7360_();

    /** A mutable copy (m_6881_: copy). */
    MutableComponent m_6881_();

    /** Literal text. */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    /** A translation key, resolved from the language files when shown. */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    /** A translation key with arguments for its %s slots. */
    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    /** Empty text, for building by appending. */
    static MutableComponent m_237119_() {
        return new MutableComponent("", null, new Object[0]);
    }

    /** The JSON form of chat text, as item lore and saved names store it. */
    final class Serializer {
        private static final Gson GSON = new Gson();

        private Serializer() {
        }

        /** Component to JSON text. */
        public static String m_130703_(Component c) {
            return GSON.toJson(toJson(c));
        }

        /** JSON text to component; null for null or JSON null. */
        public static MutableComponent m_130701_(String json) {
            if (json == null) return null;
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonNull() ? null : fromJson(e);
        }

        static JsonElement toJson(Component c) {
            MutableComponent m = c instanceof MutableComponent mc ? mc : c.m_6881_();
            JsonObject o = new JsonObject();
            if (m.key() != null) {
                o.addProperty("translate", m.key());
                if (m.args().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : m.args()) {
                        with.add(a instanceof Component ac ? toJson(ac) : new JsonPrimitive(String.valueOf(a)));
                    }
                    o.add("with", with);
                }
            } else {
                o.addProperty("text", m.text());
            }
            m.m_7383_().writeJson(o);
            if (!m.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component s : m.m_7360_()) extra.add(toJson(s));
                o.add("extra", extra);
            }
            return o;
        }

        static MutableComponent fromJson(JsonElement e) {
            if (e.isJsonPrimitive()) return m_237113_(e.getAsString());
            if (e.isJsonArray()) {
                MutableComponent out = m_237119_();
                for (JsonElement part : e.getAsJsonArray()) out.m_7220_(fromJson(part));
                return out;
            }
            JsonObject o = e.getAsJsonObject();
            MutableComponent out;
            if (o.has("translate")) {
                Object[] args = new Object[0];
                if (o.has("with")) {
                    JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < with.size(); i++) args[i] = fromJson(with.get(i));
                }
                out = m_237110_(o.get("translate").getAsString(), args);
            } else {
                out = m_237113_(o.has("text") ? o.get("text").getAsString() : "");
            }
            out.m_6270_(Style.readJson(o));
            if (o.has("extra")) {
                for (JsonElement part : o.getAsJsonArray("extra")) out.m_7220_(fromJson(part));
            }
            return out;
        }
    }
}
