// Stand-in for the host's maths helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /** m_14177_: wrapDegrees, an angle in [-180, 180). */
    public static float m_14177_(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }
}
