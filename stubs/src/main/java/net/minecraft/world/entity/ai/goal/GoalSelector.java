// Stand-in for the host's set of a mob's goals by priority; the stand-in's mobs run no AI, so it holds none.
package net.minecraft.world.entity.ai.goal;

import java.util.Set;

public class GoalSelector {
    /** m_148105_: getAvailableGoals. */
    public Set<WrappedGoal> m_148105_() {
        return Set.of();
    }
}
