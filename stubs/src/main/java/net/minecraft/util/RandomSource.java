// Stand-in for the host's random number source.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** m_216327_: create, seeded from the clock. */
    static RandomSource m_216327_() {
        return m_216335_(System.nanoTime());
    }

    /** m_216335_: create with a seed; the same seed gives the same sequence. */
    static RandomSource m_216335_(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public int m_188503_(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public double m_188500_() {
                return random.nextDouble();
            }

            @Override
            public float m_188501_() {
                return random.nextFloat();
            }

            @Override
            public boolean m_188499_() {
                return random.nextBoolean();
            }

            @Override
            public long m_188505_() {
                return random.nextLong();
            }
        };
    }

    /** m_188503_: nextInt below a bound. */
    int m_188503_(int bound);

    /** m_188500_: nextDouble in [0, 1). */
    double m_188500_();

    /** m_188501_: nextFloat in [0, 1). */
    float m_188501_();

    /** m_188499_: nextBoolean. */
    boolean m_188499_();

    /** m_188505_: nextLong. */
    long m_188505_();
}
