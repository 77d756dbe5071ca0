// Stand-in for the host's mutable chat text: its contents, style and appended parts.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private Style style = Style.f_131099_;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args == null ? new Object[0] : args;
    }

    String text() {
        return text;
    }

    String key() {
        return key;
    }

    Object[] args() {
        return args;
    }

    /** Appends a part (m_7220_: append). */
    public MutableComponent m_7220_(Component part) {
        siblings.add(part);
        return this;
    }

    /** Appends literal text (m_130946_: append). */
    public MutableComponent m_130946_(String part) {
        return m_7220_(Component.m_237113_(part));
    }

    /** Sets the style (m_6270_: setStyle). */
    public MutableComponent m_6270_(Style s) {
        this.style = s;
        return this;
    }

    /** Changes the style through a function (m_130938_: withStyle). */
    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        return m_6270_(change.apply(style));
    }

    /** Adds one format (m_130940_: withStyle). */
    public MutableComponent m_130940_(ChatFormatting format) {
        return m_6270_(style.m_131140_(format));
    }

    /** Adds several formats (m_130944_: withStyle). */
    public MutableComponent m_130944_(ChatFormatting... formats) {
        Style s = style;
        for (ChatFormatting f : formats) s = s.m_131140_(f);
        return m_6270_(s);
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    @Override
    public List<Component> m_7360_() {
        return siblings;
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(text, key, args.clone());
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        out.append(key != null ? translate() : text);
        for (Component s : siblings) out.append(s.getString());
        return out.toString();
    }

    /** Fills %s and %1$s slots of the translation with the arguments; %% is a percent sign. */
    private String translate() {
        String format = Language.getInstance().getOrDefault(key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) {
                out.append(c);
                continue;
            }
            int j = i + 1;
            int index = -1;
            int digitsEnd = j;
            while (digitsEnd < format.length() && Character.isDigit(format.charAt(digitsEnd))) digitsEnd++;
            if (digitsEnd > j && digitsEnd + 1 < format.length() && format.charAt(digitsEnd) == '$') {
                index = Integer.parseInt(format.substring(j, digitsEnd)) - 1;
                j = digitsEnd + 1;
            }
            // Any other letter after % is copied as written, and the letter d is filled like s;
            // the game's translatable text accepts only s and %, and on any other conversion shows
            // the whole template with no argument filled.
            char conv = format.charAt(j);
            if (conv == '%') {
                out.append('%');
            } else if (conv == 's' || conv == 'd') {
                int a = index >= 0 ? index : next++;
                // An index past the given arguments yields nothing here, where the game falls back
                // to the unfilled template in the same way.
                out.append(a < args.length ? argString(args[a]) : "");
            } else {
                out.append(format, i, j + 1);
            }
            i = j;
        }
        return out.toString();
    }

    private static String argString(Object a) {
        return a instanceof Component c ? c.getString() : String.valueOf(a);
    }

    @Override
    public String toString() {
        return getString();
    }
}
