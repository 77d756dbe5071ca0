// Stand-in for the host's path following; the stand-in moves no mob, so no path is ever under way.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
    /** m_26571_: isDone. */
    public boolean m_26571_() {
        return true;
    }
}
