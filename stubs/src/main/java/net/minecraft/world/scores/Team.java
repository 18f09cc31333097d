// Stand-in for Minecraft's Team: only what this mod calls.
package net.minecraft.world.scores;

import java.util.Collection;

public abstract class Team {
    public boolean isAlliedTo(Team other) { return other != null && this == other; }

    public abstract String getName();
    public abstract boolean isAllowFriendlyFire();
    public abstract boolean canSeeFriendlyInvisibles();
    public abstract Collection<String> getPlayers();
}
