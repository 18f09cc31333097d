// Stand-in for NeoForge's BabyEntitySpawnEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class BabyEntitySpawnEvent extends Event implements ICancellableEvent {
    private final Mob parentA;
    private final Mob parentB;
    private final Player causedByPlayer;
    private AgeableMob child;

    public BabyEntitySpawnEvent(Mob parentA, Mob parentB, AgeableMob proposedChild) {
        this.parentA = parentA;
        this.parentB = parentB;
        // Always null in this stub; NeoForge takes it from either animal parent's love cause.
        this.causedByPlayer = null;
        this.child = proposedChild;
    }

    public Mob getParentA() { return parentA; }

    public Mob getParentB() { return parentB; }

    public Player getCausedByPlayer() { return causedByPlayer; }

    public AgeableMob getChild() { return child; }

    public void setChild(AgeableMob child) { this.child = child; }
}
