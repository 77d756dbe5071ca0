// Stand-in for the host's scoreboard team.
package net.minecraft.world.scores;

import net.minecraft.ChatFormatting;

public abstract class Team {
    /** m_5758_: getName. */
    public abstract String m_5758_();

    /** m_7414_: getColor. */
    public abstract ChatFormatting m_7414_();

    public enum Visibility {
        ALWAYS,
        NEVER,
        HIDE_FOR_OTHER_TEAMS,
        HIDE_FOR_OWN_TEAM
    }

    public enum CollisionRule {
        ALWAYS,
        NEVER,
        PUSH_OTHER_TEAMS,
        PUSH_OWN_TEAM
    }
}
