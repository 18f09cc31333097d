// Stand-in for NeoForge's LivingShieldBlockEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

public class LivingShieldBlockEvent extends LivingEvent implements ICancellableEvent {
    private final DamageContainer container;
    private final boolean originalBlocked;
    private boolean blocked;
    private float blockedDamage;
    private float shieldDamage;

    public LivingShieldBlockEvent(LivingEntity blocker, DamageContainer container, boolean originalBlockedState) {
        super(blocker);
        this.container = container;
        this.originalBlocked = originalBlockedState;
        this.blocked = originalBlockedState;
        this.blockedDamage = container.getNewDamage();
        this.shieldDamage = container.getNewDamage();
    }

    public DamageContainer getDamageContainer() { return container; }

    public DamageSource getDamageSource() { return container.getSource(); }

    public float getOriginalBlockedDamage() { return container.getNewDamage(); }

    public boolean getOriginalBlock() { return originalBlocked; }

    public float getBlockedDamage() { return blockedDamage; }

    public void setBlockedDamage(float blocked) { this.blockedDamage = Math.min(blocked, container.getNewDamage()); }

    public float shieldDamage() { return shieldDamage; }

    public void setShieldDamage(float damage) { this.shieldDamage = damage; }

    public boolean getBlocked() { return blocked; }

    public void setBlocked(boolean blocked) { this.blocked = blocked; }
}
