// Stand-in for the host's goal with its priority in a selector.
package net.minecraft.world.entity.ai.goal;

public class WrappedGoal {
    private final int priority;
    private final Goal goal;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    /** m_26012_: getPriority. */
    public int m_26012_() {
        return priority;
    }

    /** m_26015_: getGoal. */
    public Goal m_26015_() {
        return goal;
    }
}
