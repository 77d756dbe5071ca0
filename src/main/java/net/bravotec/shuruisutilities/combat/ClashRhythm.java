package net.bravotec.shuruisutilities.combat;

import java.util.Random;

/**
 * The rhythm chart of a clash or a song, built the same way on client and server from one seed:
 * {@value #MIN_NOTES} to {@value #MAX_NOTES} notes, each worth one point when hit.
 */
public final class ClashRhythm {

    static final int MIN_NOTES = 16;
    static final int MAX_NOTES = 32;

    private ClashRhythm() {
    }

    /** The score of a chart played without a miss. */
    public static int maxScore(long seed) {
        return MIN_NOTES + new Random(seed).nextInt(MAX_NOTES - MIN_NOTES + 1);
    }
}
