// Stand-in for the host's scoreboard: teams and who is in which, objectives and their scores.
package net.minecraft.world.scores;

import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();
    private final Map<String, Objective> objectives = new HashMap<>();
    private final Map<Objective, Map<String, Score>> scores = new HashMap<>();

    /** m_83477_: getObjective by name. */
    @Nullable
    public Objective m_83477_(String name) {
        return objectives.get(name);
    }

    /** A new objective, for /scoreboard objectives add (the host's criteria and display are not kept). */
    public Objective addObjective(String name) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        Objective objective = new Objective(name);
        objectives.put(name, objective);
        return objective;
    }

    /** m_83471_: getOrCreatePlayerScore. */
    public Score m_83471_(String holder, Objective objective) {
        return scores.computeIfAbsent(objective, o -> new LinkedHashMap<>()).computeIfAbsent(holder, Score::new);
    }

    /** m_83498_: getPlayerScores, every holder's score in the objective. */
    public Collection<Score> m_83498_(Objective objective) {
        return new ArrayList<>(scores.getOrDefault(objective, Map.of()).values());
    }

    /** m_83489_: getPlayerTeam by team name. */
    @Nullable
    public PlayerTeam m_83489_(String name) {
        return teams.get(name);
    }

    /** m_83492_: addPlayerTeam. */
    public PlayerTeam m_83492_(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(name);
        teams.put(name, team);
        return team;
    }

    /** m_83500_: getPlayersTeam. */
    @Nullable
    public PlayerTeam m_83500_(String holder) {
        return teamsByPlayer.get(holder);
    }

    /** m_6546_: addPlayerToTeam, leaving any other team. */
    public boolean m_6546_(String holder, PlayerTeam team) {
        PlayerTeam old = m_83500_(holder);
        if (old != null) m_6519_(holder, old);
        teamsByPlayer.put(holder, team);
        return team.m_6809_().add(holder);
    }

    /** m_6519_: removePlayerFromTeam. */
    public void m_6519_(String holder, PlayerTeam team) {
        if (m_83500_(holder) != team) {
            throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.m_5758_() + "'.");
        }
        teamsByPlayer.remove(holder);
        team.m_6809_().remove(holder);
    }
}
