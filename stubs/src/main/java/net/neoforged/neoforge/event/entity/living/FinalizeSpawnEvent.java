// Stand-in for NeoForge's FinalizeSpawnEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Holds no difficulty or spawn data; NeoForge's event lets listeners replace both.
 */
public class FinalizeSpawnEvent extends MobSpawnEvent implements ICancellableEvent {
    private final EntitySpawnReason spawnType;
    private boolean spawnCancelled;

    public FinalizeSpawnEvent(Mob mob, LevelAccessor level, double x, double y, double z, EntitySpawnReason spawnType) {
        super(mob, level, x, y, z);
        this.spawnType = spawnType;
    }

    public EntitySpawnReason getSpawnType() { return spawnType; }

    public void setSpawnCancelled(boolean cancel) { this.spawnCancelled = cancel; }

    public boolean isSpawnCancelled() { return spawnCancelled; }
}
