package net.bravotec.shuruisutilities.hologram;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

/**
 * Turns a stored hologram line into what is shown now: the current frame of an animated line
 * ({@code ||} between frames, one a second), placeholders filled in, {@code &} colour codes applied.
 */
public final class HologramText {
    private HologramText() {}

    private static final List<String> PLACEHOLDERS = List.of("%online%", "%date%", "%time%");

    public static List<String> placeholderNames() {
        return PLACEHOLDERS;
    }

    static String render(String line, MinecraftServer server, long gameTime) {
        String[] frames = line.split("\\|\\|");
        String text = frames[(int) ((gameTime / 20) % frames.length)];
        LocalDateTime now = LocalDateTime.now();
        if (server != null) {
            text = text.replace("%online%", Integer.toString(server.m_6846_().m_11314_().size()));
        }
        text = text.replace("%date%", now.format(DateTimeFormatter.ISO_LOCAL_DATE))
                .replace("%time%", now.format(DateTimeFormatter.ofPattern("HH:mm")));
        return ChatOutputHandler.formatColors(text);
    }
}
