// Stand-in for the host's six directions with their steps and horizontal rotation.
package net.minecraft.core;

public enum Direction {
    DOWN("down", 0, -1, 0, -1),
    UP("up", 0, 1, 0, -1),
    NORTH("north", 0, 0, -1, 2),
    SOUTH("south", 0, 0, 1, 0),
    WEST("west", -1, 0, 0, 1),
    EAST("east", 1, 0, 0, 3);

    private final String name;
    private final int stepX;
    private final int stepY;
    private final int stepZ;
    /** Index in the horizontal order south, west, north, east; -1 for up and down. */
    private final int data2d;

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    Direction(String name, int stepX, int stepY, int stepZ, int data2d) {
        this.name = name;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.data2d = data2d;
    }

    public String getName() {
        return name;
    }

    /** m_122429_: getStepX. */
    public int m_122429_() {
        return stepX;
    }

    /** m_122430_: getStepY. */
    public int m_122430_() {
        return stepY;
    }

    /** m_122431_: getStepZ. */
    public int m_122431_() {
        return stepZ;
    }

    /** m_122436_: getNormal, the unit step as a vector. */
    public Vec3i m_122436_() {
        return new Vec3i(stepX, stepY, stepZ);
    }

    /** m_122424_: getOpposite. */
    public Direction m_122424_() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** m_122427_: getClockWise (seen from above). */
    public Direction m_122427_() {
        if (data2d < 0) throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        return BY_2D[(data2d + 1) & 3];
    }

    /** m_122428_: getCounterClockWise. */
    public Direction m_122428_() {
        if (data2d < 0) throw new IllegalStateException("Unable to get CCW facing of " + this);
        return BY_2D[(data2d + 3) & 3];
    }

    /** The yaw this direction faces, south 0, west 90 (m_122435_: toYRot). */
    public float m_122435_() {
        return (float) ((data2d & 3) * 90);
    }

    /** The horizontal direction nearest a yaw (m_122364_: fromYRot). */
    public static Direction m_122364_(double yaw) {
        return BY_2D[(int) Math.floor(yaw / 90.0 + 0.5) & 3];
    }

    @Override
    public String toString() {
        return name;
    }
}
