// Stand-in for the host's game modes.
package net.minecraft.world.level;

import org.jetbrains.annotations.Nullable;

public enum GameType {
    SURVIVAL(0, "survival"),
    CREATIVE(1, "creative"),
    ADVENTURE(2, "adventure"),
    SPECTATOR(3, "spectator");

    private final int id;
    private final String name;

    GameType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    /** m_46405_: getName. */
    public String m_46405_() {
        return name;
    }

    /** The mode with a name, or the fallback (m_46402_: byName). */
    public static GameType m_46402_(String name, @Nullable GameType fallback) {
        for (GameType t : values()) if (t.name.equals(name)) return t;
        return fallback;
    }
}
