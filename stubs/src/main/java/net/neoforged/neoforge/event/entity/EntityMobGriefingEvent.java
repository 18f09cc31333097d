// Stand-in for NeoForge's EntityMobGriefingEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class EntityMobGriefingEvent extends EntityEvent {
    private final ServerLevel level;
    private boolean canGrief;

    public EntityMobGriefingEvent(ServerLevel level, Entity entity, boolean canGrief) {
        super(entity);
        this.level = level;
        this.canGrief = canGrief;
    }

    public ServerLevel getLevel() { return level; }

    public boolean canGrief() { return canGrief; }

    public void setCanGrief(boolean canGrief) { this.canGrief = canGrief; }
}
