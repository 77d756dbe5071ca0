// Stand-in for DragonMineZ's saga difficulty.
package com.dragonminez.common.quest;

import java.util.Locale;

/** How hard a player's sagas are. */
public enum Difficulty {
    EASY, NORMAL, HARD;

    /** The difficulty of a name in any case; an unknown name reads as NORMAL. */
    public static Difficulty fromName(String name) {
        if (name != null) {
            for (Difficulty d : values()) {
                if (d.name().equals(name.trim().toUpperCase(Locale.ROOT))) return d;
            }
        }
        return NORMAL;
    }
}
