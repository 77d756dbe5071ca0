// Stand-in for the host's chat colour: an RGB value, named when it is one of the sixteen format colours.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /** A colour from an RGB value (m_131266_: fromRgb). */
    public static TextColor m_131266_(int rgb) {
        return new TextColor(rgb & 0xFFFFFF, null);
    }

    static TextColor fromFormat(ChatFormatting f) {
        return new TextColor(f.getColor(), f.m_126666_());
    }

    public int getValue() {
        return value;
    }

    String serialize() {
        return name != null ? name : String.format("#%06X", value);
    }

    static TextColor parse(String s) {
        if (s.startsWith("#")) return m_131266_(Integer.parseInt(s.substring(1), 16));
        ChatFormatting f = ChatFormatting.getByName(s);
        return f != null && f.m_126664_() ? fromFormat(f) : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor t && t.value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return serialize();
    }
}
