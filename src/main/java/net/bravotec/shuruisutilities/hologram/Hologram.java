package net.bravotec.shuruisutilities.hologram;

import java.util.ArrayList;
import java.util.List;

/**
 * A hologram: lines of text (or {@code <gif:name>} image lines) floating at an anchor, and how the
 * client draws them. Saved as JSON, so its fields are its saved form.
 */
public class Hologram {
    public String name;
    public String dim;
    public double x, y, z;
    public List<String> lines = new ArrayList<>();

    public float scale = 1f;
    /** Image lines are drawn this many blocks wide. */
    public float gifSize = 2f;
    public String billboard = "center";
    public String align = "center";
    /** ARGB; 0 = no background. */
    public int background = 0x40000000;
    /** RGB of the glow outline; -1 = none. */
    public int glowColor = -1;
    /** 0..255; -1 = the client's default. */
    public int textOpacity = -1;
    public int lineWidth = 200;
    public float yaw, pitch;
    public float viewRange = 1f;
    public boolean shadow, seeThrough, glow, backlight;
    /** An item shown above the text (registry id); empty = none. */
    public String item = "";
    public float textOffsetX, textOffsetY, textOffsetZ;
    public float gifOffsetX, gifOffsetY, gifOffsetZ;

    public Hologram(String name, String dim, double x, double y, double z) {
        this.name = name;
        this.dim = dim;
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
