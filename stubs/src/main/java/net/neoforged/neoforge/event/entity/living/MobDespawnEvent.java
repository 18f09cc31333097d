// Stand-in for NeoForge's MobDespawnEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;

public class MobDespawnEvent extends MobSpawnEvent {
    private Result result = Result.DEFAULT;

    public MobDespawnEvent(Mob mob, LevelAccessor level) {
        super(mob, level, mob.getX(), mob.getY(), mob.getZ());
    }

    public Result getResult() { return result; }

    public void setResult(Result result) { this.result = result; }

    public enum Result {
        ALLOW, DEFAULT, DENY;
    }
}
