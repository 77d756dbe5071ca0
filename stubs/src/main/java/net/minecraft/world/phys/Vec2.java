// Stand-in for the host's 2D vector (a rotation pair in command sources).
package net.minecraft.world.phys;

public class Vec2 {
    /** f_82462_: ZERO. */
    public static final Vec2 f_82462_ = new Vec2(0f, 0f);

    /** x (f_82470_), y (f_82471_). */
    public final float f_82470_;
    public final float f_82471_;

    public Vec2(float x, float y) {
        this.f_82470_ = x;
        this.f_82471_ = y;
    }
}
