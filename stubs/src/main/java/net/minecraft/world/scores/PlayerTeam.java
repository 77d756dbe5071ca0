// Stand-in for the host's named team with a colour, members and rules.
package net.minecraft.world.scores;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashSet;
import java.util.Set;

public class PlayerTeam extends Team {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private ChatFormatting color = ChatFormatting.RESET;
    private boolean allowFriendlyFire = true;
    private boolean seeFriendlyInvisibles = true;
    private Visibility nameTagVisibility = Visibility.ALWAYS;
    private CollisionRule collisionRule = CollisionRule.ALWAYS;

    public PlayerTeam(String name) {
        this.name = name;
    }

    @Override
    public String m_5758_() {
        return name;
    }

    @Override
    public ChatFormatting m_7414_() {
        return color;
    }

    /** m_83351_: setColor. */
    public void m_83351_(ChatFormatting c) {
        color = c;
    }

    /** m_83355_: setAllowFriendlyFire. */
    public void m_83355_(boolean v) {
        allowFriendlyFire = v;
    }

    /** m_83362_: setSeeFriendlyInvisibles. */
    public void m_83362_(boolean v) {
        seeFriendlyInvisibles = v;
    }

    /** m_83346_: setNameTagVisibility. */
    public void m_83346_(Visibility v) {
        nameTagVisibility = v;
    }

    /** m_83344_: setCollisionRule. */
    public void m_83344_(CollisionRule r) {
        collisionRule = r;
    }

    /** m_6809_: getPlayers. */
    public Set<String> m_6809_() {
        return players;
    }

    /** A name as the team shows it: in the team's colour; unchanged without a team (m_83348_: formatNameForTeam). */
    public static MutableComponent m_83348_(@Nullable Team team, Component name) {
        // Only the team's colour is applied here. The game's version also puts the team's prefix
        // before the name and its suffix after, and this stub keeps neither.
        MutableComponent out = Component.m_237119_().m_7220_(name);
        if (team != null && team.m_7414_() != ChatFormatting.RESET) out.m_130940_(team.m_7414_());
        return out;
    }

    @Override
    public String toString() {
        return "PlayerTeam[" + name + ", " + color + ", friendlyFire=" + allowFriendlyFire + ", seeInvisibles=" + seeFriendlyInvisibles
                + ", nameTags=" + nameTagVisibility + ", collision=" + collisionRule + "]";
    }
}
