package net.bravotec.shuruisutilities.hologram;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * The images a hologram line can show ({@code <gif:name>}): the .gif, .png and .jpg files of
 * {@code <SU dir>/hologram_images}, read at start and on reload, and sent to each client.
 */
public final class HologramGifs {
    private HologramGifs() {}

    /** Server to client: one image by name, as its file bytes. */
    public record PacketHologramImage(String name, byte[] data) {
        /** Puts the message on the suite's channel; NetworkUtils.init calls it at the start. */
        public static void register() {
            NetworkUtils.toClient(PacketHologramImage.class, (m, buf) -> { buf.writeUtf(m.name); buf.writeByteArray(m.data); },
                    buf -> new PacketHologramImage(buf.readUtf(), buf.readByteArray()));
        }
    }

    private static final Map<String, byte[]> IMAGES = new TreeMap<>();

    public static File folder() {
        return new File(ShuruisUtilities.getSUDirectory(), "hologram_images");
    }

    /** Re-reads the folder; returns how many images it holds. */
    public static synchronized int reload() {
        IMAGES.clear();
        File dir = folder();
        if (!dir.isDirectory() && !dir.mkdirs()) LoggingHandler.sulog.warn("[Hologram] Could not create {}", dir);
        File[] files = dir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).matches(".*\\.(gif|png|jpg)"));
        if (files != null) for (File f : files) {
            try {
                IMAGES.put(f.getName().substring(0, f.getName().lastIndexOf('.')), Files.readAllBytes(f.toPath()));
            } catch (IOException e) {
                LoggingHandler.sulog.warn("[Hologram] Could not read {}: {}", f, e.toString());
            }
        }
        return IMAGES.size();
    }

    public static synchronized Set<String> names() {
        return new java.util.TreeSet<>(IMAGES.keySet());
    }

    public static synchronized void sendTo(ServerPlayer player) {
        IMAGES.forEach((name, data) -> NetworkUtils.sendTo(new PacketHologramImage(name, data), player));
    }
}
