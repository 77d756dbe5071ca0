// Stand-in for the host's chat style: colour, bold/italic and friends, click and hover events.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import net.minecraft.ChatFormatting;

/** Immutable: every with-method returns a changed copy. */
public final class Style {
    public static final Style f_131099_ = new Style(null, null, null, null, null, null, null, null);

    /**
     * Only colour, the five flags and the two events are kept; the game's style also carries
     * insertion text and a font, which this stub neither stores nor writes.
     */
    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                  Boolean obfuscated, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public TextColor getColor() {
        return color;
    }

    /** With a colour (m_131148_: withColor). */
    public Style m_131148_(TextColor c) {
        return new Style(c, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** With bold on or off (m_131136_: withBold). */
    public Style m_131136_(Boolean b) {
        return new Style(color, b, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** With italic on or off (m_131155_: withItalic). */
    public Style m_131155_(Boolean i) {
        return new Style(color, bold, i, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** With a click event (m_131142_: withClickEvent). */
    public Style m_131142_(ClickEvent e) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e, hoverEvent);
    }

    /** With a hover event (m_131144_: withHoverEvent). */
    public Style m_131144_(HoverEvent e) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, e);
    }

    /** Applies a format code: a colour replaces the colour, a style turns it on, reset clears all (m_131140_). */
    public Style m_131140_(ChatFormatting f) {
        switch (f) {
            case BOLD: return m_131136_(true);
            case ITALIC: return m_131155_(true);
            case UNDERLINE: return new Style(color, bold, italic, true, strikethrough, obfuscated, clickEvent, hoverEvent);
            case STRIKETHROUGH: return new Style(color, bold, italic, underlined, true, obfuscated, clickEvent, hoverEvent);
            case OBFUSCATED: return new Style(color, bold, italic, underlined, strikethrough, true, clickEvent, hoverEvent);
            case RESET: return f_131099_;
            default: return m_131148_(TextColor.fromFormat(f));
        }
    }

    void writeJson(JsonObject o) {
        if (color != null) o.addProperty("color", color.serialize());
        if (bold != null) o.addProperty("bold", bold);
        if (italic != null) o.addProperty("italic", italic);
        if (underlined != null) o.addProperty("underlined", underlined);
        if (strikethrough != null) o.addProperty("strikethrough", strikethrough);
        if (obfuscated != null) o.addProperty("obfuscated", obfuscated);
        if (clickEvent != null) {
            JsonObject c = new JsonObject();
            c.addProperty("action", clickEvent.getAction().name().toLowerCase(java.util.Locale.ROOT));
            c.addProperty("value", clickEvent.getValue());
            o.add("clickEvent", c);
        }
        if (hoverEvent != null) o.add("hoverEvent", hoverEvent.toJson());
    }

    static Style readJson(JsonObject o) {
        Style s = f_131099_;
        if (o.has("color")) s = s.m_131148_(TextColor.parse(o.get("color").getAsString()));
        if (o.has("bold")) s = s.m_131136_(o.get("bold").getAsBoolean());
        if (o.has("italic")) s = s.m_131155_(o.get("italic").getAsBoolean());
        // A flag given as false is dropped here and reads back as unset, while the game's style
        // keeps an explicit false; bold and italic do keep false.
        if (o.has("underlined") && o.get("underlined").getAsBoolean()) s = s.m_131140_(ChatFormatting.UNDERLINE);
        if (o.has("strikethrough") && o.get("strikethrough").getAsBoolean()) s = s.m_131140_(ChatFormatting.STRIKETHROUGH);
        if (o.has("obfuscated") && o.get("obfuscated").getAsBoolean()) s = s.m_131140_(ChatFormatting.OBFUSCATED);
        if (o.has("clickEvent")) {
            JsonObject c = o.getAsJsonObject("clickEvent");
            // An action name that matches no constant throws here, where the game skips a click
            // event whose action it cannot name.
            s = s.m_131142_(new ClickEvent(ClickEvent.Action.valueOf(c.get("action").getAsString().toUpperCase(java.util.Locale.ROOT)),
                    c.get("value").getAsString()));
        }
        if (o.has("hoverEvent")) s = s.m_131144_(HoverEvent.fromJson(o.getAsJsonObject("hoverEvent")));
        return s;
    }
}
