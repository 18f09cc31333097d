// Stand-in for Minecraft's Vex: only what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Vex extends Monster {
    public Vex(EntityType<? extends Vex> type, Level level) { super(type, level); xpReward = 3; }

    private Mob owner;
    private boolean hasLimitedLife;
    private int limitedLifeTicks;

    public static AttributeSupplier.Builder createAttributes() { return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 14.0).add(Attributes.ATTACK_DAMAGE, 4.0); }
    public Mob getOwner() { return owner; }
    public void setOwner(Mob owner) { this.owner = owner; }
    private net.minecraft.core.BlockPos boundOrigin;
    public net.minecraft.core.BlockPos getBoundOrigin() { return boundOrigin; }
    public void setBoundOrigin(net.minecraft.core.BlockPos pos) { this.boundOrigin = pos; }
    /**
     * Unlike Minecraft's Vex, neither this timer nor the bound origin is written to save data.
     */
    public void setLimitedLife(int ticks) { hasLimitedLife = true; limitedLifeTicks = ticks; }

    @Override public void tick() {
        super.tick();
        if (hasLimitedLife && --limitedLifeTicks <= 0 && level() instanceof net.minecraft.server.level.ServerLevel server) {
            limitedLifeTicks = 20;
            hurtServer(server, damageSources().starve(), 1.0F);
        }
    }
}
