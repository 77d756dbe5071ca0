package net.bravotec.shuruisutilities.hologram;

import java.awt.Color;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Score;
import net.minecraft.world.scores.Scoreboard;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

/**
 * Turns a stored hologram line into what is shown now: the current frame of an animated line
 * ({@code ||} between frames, one a second), placeholders filled in ({@code %top:<objective>:<rank>%}
 * from the scoreboard), {@code &} colour codes applied, and {@code &#rrggbb}, {@code <rainbow>} and
 * {@code <gradient:#from:#to>} made coloured parts.
 */
public final class HologramText {
    private HologramText() {}

    private static final List<String> PLACEHOLDERS = List.of("%online%", "%date%", "%time%");
    private static final Pattern TOP = Pattern.compile("%top:([^:%]+):(\\d+)%");
    private static final Pattern EFFECT = Pattern.compile(
            "&#(\\p{XDigit}{6})|<rainbow>(.*?)</rainbow>|<gradient:#(\\p{XDigit}{6}):#(\\p{XDigit}{6})>(.*?)</gradient>");

    public static List<String> placeholderNames() {
        return PLACEHOLDERS;
    }

    static MutableComponent render(String line, MinecraftServer server, long gameTime) {
        String[] frames = line.split("\\|\\|");
        String text = frames[(int) ((gameTime / 20) % frames.length)];
        LocalDateTime now = LocalDateTime.now();
        if (server != null) {
            text = text.replace("%online%", Integer.toString(server.m_6846_().m_11314_().size()));
            text = TOP.matcher(text).replaceAll(m -> Matcher.quoteReplacement(top(server.m_129896_(), m.group(1), Integer.parseInt(m.group(2)))));
        }
        text = text.replace("%date%", now.format(DateTimeFormatter.ISO_LOCAL_DATE))
                .replace("%time%", now.format(DateTimeFormatter.ofPattern("HH:mm")));
        return colour(text);
    }

    /** "name score" at a rank (1 = the highest score) of an objective, or "---" when nobody holds it. */
    private static String top(Scoreboard board, String objective, int rank) {
        Objective o = board.m_83477_(objective);
        if (o == null) return "---";
        List<Score> ranked = new ArrayList<>(board.m_83498_(o));
        ranked.sort(Comparator.comparingInt(Score::m_83400_).reversed().thenComparing(Score::m_83405_));
        if (rank < 1 || rank > ranked.size()) return "---";
        Score s = ranked.get(rank - 1);
        return s.m_83405_() + " " + s.m_83400_();
    }

    /** The text as parts: a {@code &#rrggbb} colours what follows it, each letter of an effect gets its own colour. */
    private static MutableComponent colour(String text) {
        MutableComponent out = Component.m_237113_("");
        TextColor hex = null;
        Matcher m = EFFECT.matcher(text);
        int last = 0;
        while (m.find()) {
            part(out, text.substring(last, m.start()), hex);
            if (m.group(1) != null) {
                hex = TextColor.m_131266_(Integer.parseInt(m.group(1), 16));
            } else {
                int[] letters = (m.group(2) != null ? m.group(2) : m.group(5)).codePoints().toArray();
                for (int i = 0; i < letters.length; i++) {
                    float at = letters.length > 1 ? i / (float) (letters.length - 1) : 0f;
                    int rgb = m.group(2) != null ? Color.HSBtoRGB(i / (float) letters.length, 1f, 1f) & 0xFFFFFF
                            : blend(Integer.parseInt(m.group(3), 16), Integer.parseInt(m.group(4), 16), at);
                    part(out, new String(Character.toChars(letters[i])), TextColor.m_131266_(rgb));
                }
            }
            last = m.end();
        }
        part(out, text.substring(last), hex);
        return out;
    }

    private static void part(MutableComponent out, String text, TextColor colour) {
        if (text.isEmpty()) return;
        MutableComponent p = Component.m_237113_(ChatOutputHandler.formatColors(text));
        out.m_7220_(colour == null ? p : p.m_130938_(s -> s.m_131148_(colour)));
    }

    /** The colour a fraction of the way from one RGB to another, channel by channel. */
    private static int blend(int from, int to, float at) {
        int rgb = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int a = from >> shift & 0xFF, b = to >> shift & 0xFF;
            rgb |= Math.round(a + (b - a) * at) << shift;
        }
        return rgb;
    }
}
