// Stand-in for the host's score: one holder's value in one objective.
package net.minecraft.world.scores;

public class Score {
    private final String owner;
    private int score;

    Score(String owner) {
        this.owner = owner;
    }

    /** m_83405_: getOwner, the holder's name. */
    public String m_83405_() {
        return owner;
    }

    /** m_83400_: getScore. */
    public int m_83400_() {
        return score;
    }

    /** m_83402_: setScore. */
    public void m_83402_(int score) {
        this.score = score;
    }
}
