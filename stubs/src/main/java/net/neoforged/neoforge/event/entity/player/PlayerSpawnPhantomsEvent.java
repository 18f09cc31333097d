// Stand-in for NeoForge's PlayerSpawnPhantomsEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class PlayerSpawnPhantomsEvent extends PlayerEvent {
    private int phantomsToSpawn;
    private Result result = Result.DEFAULT;

    public PlayerSpawnPhantomsEvent(Player player, int phantomsToSpawn) {
        super(player);
        this.phantomsToSpawn = phantomsToSpawn;
    }

    public int getPhantomsToSpawn() { return phantomsToSpawn; }

    public void setPhantomsToSpawn(int phantomsToSpawn) { this.phantomsToSpawn = phantomsToSpawn; }

    public void setResult(Result result) { this.result = result; }

    public Result getResult() { return result; }

    public enum Result {
        ALLOW, DEFAULT, DENY
    }
}
