// Stand-in for Minecraft's Scoreboard: only what this mod calls.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Teams by name and each player's team (players are named by their scoreboard name). */
public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public synchronized PlayerTeam getPlayerTeam(String name) { return teams.get(name); }

    public synchronized PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(this, name);
        teams.put(name, team);
        return team;
    }

    public synchronized void removePlayerTeam(PlayerTeam team) {
        teams.remove(team.getName());
        for (String player : team.getPlayers()) teamsByPlayer.remove(player);
        team.getPlayers().clear();
    }

    public synchronized boolean addPlayerToTeam(String player, PlayerTeam team) {
        if (getPlayersTeam(player) != null) removePlayerFromTeam(player);
        teamsByPlayer.put(player, team);
        return team.getPlayers().add(player);
    }

    public synchronized boolean removePlayerFromTeam(String player) {
        PlayerTeam team = teamsByPlayer.remove(player);
        return team != null && team.getPlayers().remove(player);
    }

    public synchronized void removePlayerFromTeam(String player, PlayerTeam team) {
        if (teamsByPlayer.get(player) != team) throw new IllegalStateException("Player is either on another team or not on any team.");
        teamsByPlayer.remove(player);
        team.getPlayers().remove(player);
    }

    public synchronized PlayerTeam getPlayersTeam(String player) { return teamsByPlayer.get(player); }
    /**
     * Returns a copy, unlike Minecraft, which returns the live values of its team map, so later
     * additions and removals show through.
     */
    public synchronized Collection<PlayerTeam> getPlayerTeams() { return java.util.List.copyOf(teams.values()); }
    public synchronized Collection<String> getTeamNames() { return java.util.List.copyOf(teams.keySet()); }
}
