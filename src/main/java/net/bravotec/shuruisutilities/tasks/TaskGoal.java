package net.bravotec.shuruisutilities.tasks;

/**
 * What a task counts. Goals with a target are narrowed by the definition's target (an entity or
 * block id); {@link TaskProgressEvents} credits them.
 */
public enum TaskGoal {
    KILL_MOB(true),
    KILL_PLAYER(false),
    BREAK_BLOCK(true),
    EARN_ZENI(false),
    GAIN_TP(false);

    private final boolean usesTarget;

    TaskGoal(boolean usesTarget) {
        this.usesTarget = usesTarget;
    }

    public boolean usesTarget() { return usesTarget; }
}
