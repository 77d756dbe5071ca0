/*
 * Draws a ki burst as three rings of dust particles, coloured inner to outer.
 */
package net.bravotec.shuruisutilities.compat.dmz;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

/** Ki bursts drawn as coloured dust, in the three colours of a DragonMineZ ki explosion. */
public final class DmzVisuals {

    private DmzVisuals() {
    }

    public static void explosionVisual(ServerLevel level, Vec3 at, int inner, int middle, int outer, float size) {
        int[] colours = {inner, middle, outer};
        for (int i = 0; i < colours.length; i++) {
            int c = colours[i];
            // Colours are 0xRRGGBB ints, each channel scaled to 0–1, so 0xFF8000 gives (1.0, 0.5,
            // 0.0).
            Vector3f rgb = new Vector3f(((c >> 16) & 255) / 255.0F, ((c >> 8) & 255) / 255.0F, (c & 255) / 255.0F);
            // With size 3, the inner, middle and outer rings spread 1, 2 and 3 blocks.
            double spread = size * (i + 1) / 3.0D;
            // Each ring sends 12 particles per unit of size, truncated, so size 0.5 sends 6.
            level.m_8767_(new DustParticleOptions(rgb, size), at.f_82479_, at.f_82480_, at.f_82481_,
                    (int) (12 * size), spread, spread, spread, 0.0D);
        }
    }
}
