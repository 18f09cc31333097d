// Stand-in for Minecraft's LightningBolt: only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** A bolt: keeps its cause, damage and visual-only flag; it strikes nothing by itself. */
public class LightningBolt extends Entity {
    private float damage = 5.0F;
    private boolean visualOnly;
    private ServerPlayer cause;
    private int life = 2;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }

    public float getDamage() { return damage; }
    public void setDamage(float damage) { this.damage = damage; }
    public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }
    public boolean isVisualOnly() { return visualOnly; }
    public ServerPlayer getCause() { return cause; }
    public void setCause(ServerPlayer cause) { this.cause = cause; }

    @Override public void tick() {
        super.tick();
        if (--life < 0) discard();
    }
}
