package net.bravotec.dev.sdu.util;

/** Training-point arithmetic. */
public final class TpMath {
    private TpMath() {}

    /** A TP gain times a factor, rounded to the nearest point and kept within int range. */
    public static int scaleGain(int gain, double factor) {
        double scaled = Math.round(gain * factor);
        if (scaled >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        if (scaled <= Integer.MIN_VALUE) return Integer.MIN_VALUE;
        return (int) scaled;
    }
}
