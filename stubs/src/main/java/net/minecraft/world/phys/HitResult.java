// Stand-in for the host's ray hit: where a look or a shot lands.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    /** m_82450_: getLocation. */
    public Vec3 m_82450_() {
        return location;
    }

    /** m_6662_: getType. */
    public abstract Type m_6662_();

    public enum Type {
        MISS, BLOCK, ENTITY
    }
}
