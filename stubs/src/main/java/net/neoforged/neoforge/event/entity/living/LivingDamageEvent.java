// Stand-in for NeoForge's LivingDamageEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

public abstract class LivingDamageEvent extends LivingEvent {
    protected LivingDamageEvent(LivingEntity entity) {
        super(entity);
    }

    /** Fired before the damage left after reductions is taken from health; listeners may change it. */
    public static class Pre extends LivingDamageEvent {
        private final DamageContainer container;

        public Pre(LivingEntity entity, DamageContainer container) {
            super(entity);
            this.container = container;
        }

        public DamageContainer getContainer() { return container; }

        public float getOriginalDamage() { return container.getOriginalDamage(); }

        public DamageSource getSource() { return container.getSource(); }

        public float getNewDamage() { return container.getNewDamage(); }

        public void setNewDamage(float newDamage) { container.setNewDamage(newDamage); }
    }

    /** Fired after the damage was applied: what was asked, what reductions took and what reached health. */
    public static class Post extends LivingDamageEvent {
        private final float originalDamage;
        private final DamageSource source;
        private final float newDamage;
        private final float healthDamage;
        private final float blockedDamage;
        private final float shieldDamage;
        private final int postAttackInvulnerabilityTicks;
        private final DamageContainer container;

        public Post(LivingEntity entity, DamageContainer container) {
            this(entity, container, container.getNewDamage());
        }

        /** {@code healthDamage}: what actually came off the health (after absorption). */
        public Post(LivingEntity entity, DamageContainer container, float healthDamage) {
            super(entity);
            this.container = container;
            this.originalDamage = container.getOriginalDamage();
            this.source = container.getSource();
            this.newDamage = container.getNewDamage();
            this.healthDamage = healthDamage;
            this.blockedDamage = container.getBlockedDamage();
            this.shieldDamage = container.getShieldDamage();
            this.postAttackInvulnerabilityTicks = container.getPostAttackInvulnerabilityTicks();
        }

        public float getOriginalDamage() { return originalDamage; }

        public DamageSource getSource() { return source; }

        public float getNewDamage() { return newDamage; }

        /** The damage dealt before absorption took its part. */
        public float getInflictedDamage() { return newDamage + container.getReduction(DamageContainer.Reduction.ABSORPTION); }

        public float getHealthDamage() { return healthDamage; }

        public float getBlockedDamage() { return blockedDamage; }

        public float getShieldDamage() { return shieldDamage; }

        public int getPostAttackInvulnerabilityTicks() { return postAttackInvulnerabilityTicks; }

        public float getReduction(DamageContainer.Reduction type) { return container.getReduction(type); }
    }
}
