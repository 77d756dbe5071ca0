package net.bravotec.shuruisutilities.commons.selections;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.bravotec.shuruisutilities.util.ServerUtil;

/**
 * A place to send a player: dimension, exact position and facing. Stored as JSON (homes, warps,
 * jails), so its fields are its saved form.
 */
public class WarpPoint {

    protected String dim;
    protected double x;
    protected double y;
    protected double z;
    protected float pitch;
    protected float yaw;

    /** Where the entity stands now, facing as it faces. */
    public WarpPoint(Entity entity) {
        this(entity.m_9236_().m_46472_().m_135782_().toString(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                entity.m_146909_(), entity.m_146908_());
    }

    public WarpPoint(String dim, double x, double y, double z, float pitch, float yaw) {
        this.dim = dim;
        this.x = x;
        this.y = y;
        this.z = z;
        this.pitch = pitch;
        this.yaw = yaw;
    }

    public String getDimension() {
        return dim;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    /** The level of this point's dimension, or null when this server has it not loaded. */
    public ServerLevel getWorld() {
        return ServerUtil.getWorldFromString(dim);
    }

    /** Straight-line distance to an entity's position; the dimension is the caller's to compare. */
    public double distance(Entity entity) {
        double dx = entity.m_20185_() - x;
        double dy = entity.m_20186_() - y;
        double dz = entity.m_20189_() - z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
