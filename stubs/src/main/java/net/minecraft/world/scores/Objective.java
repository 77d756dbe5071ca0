// Stand-in for the host's scoreboard objective: a named list of scores.
package net.minecraft.world.scores;

public class Objective {
    private final String name;

    Objective(String name) {
        this.name = name;
    }

    /** m_83320_: getName. */
    public String m_83320_() {
        return name;
    }
}
