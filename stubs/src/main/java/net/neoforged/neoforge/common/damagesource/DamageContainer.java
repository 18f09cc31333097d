// Stand-in for NeoForge's DamageContainer: one hit's damage as it passes through its reductions.
package net.neoforged.neoforge.common.damagesource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.damagesource.DamageSource;

public class DamageContainer {
    public enum Reduction { INVULNERABILITY, MOB_EFFECTS, ARMOR, ENCHANTMENTS, ABSORPTION }

    private final Map<Reduction, List<IReductionFunction>> modifiers = new EnumMap<>(Reduction.class);
    private final Map<Reduction, Float> reductions = new EnumMap<>(Reduction.class);
    private final DamageSource source;
    private final float originalDamage;
    private float newDamage;
    private float blockedDamage;
    private float shieldDamage;
    private int invulnerabilityTicksAfterAttack = 20;
    private boolean shouldCauseSideEffects = true;

    public DamageContainer(DamageSource source, float originalDamage) {
        this.source = source;
        this.originalDamage = originalDamage;
        this.newDamage = originalDamage;
    }

    public float getOriginalDamage() { return originalDamage; }

    public DamageSource getSource() { return source; }

    public void setNewDamage(float damage) { this.newDamage = damage; }

    public float getNewDamage() { return newDamage; }

    public void addModifier(Reduction type, IReductionFunction operation) {
        modifiers.computeIfAbsent(type, t -> new ArrayList<>()).add(operation);
    }

    /** Records a reduction after the listeners' modifiers ran on it, and takes it off the damage. */
    public float modifyReduction(Reduction type, float reduction) {
        for (IReductionFunction f : modifiers.getOrDefault(type, List.of())) reduction = f.modify(this, reduction);
        reduction = Math.max(0, Math.min(reduction, newDamage));
        reductions.put(type, reduction);
        newDamage -= reduction;
        return reduction;
    }

    public float getReduction(Reduction type) { return reductions.getOrDefault(type, 0f); }

    public void setBlockedDamage(float blocked) {
        this.blockedDamage = blocked;
        this.newDamage -= blocked;
    }

    public float getBlockedDamage() { return blockedDamage; }

    public void setShieldDamage(float damage) { this.shieldDamage = damage; }

    public float getShieldDamage() { return shieldDamage; }

    public void setPostAttackInvulnerabilityTicks(int ticks) { this.invulnerabilityTicksAfterAttack = ticks; }

    public int getPostAttackInvulnerabilityTicks() { return invulnerabilityTicksAfterAttack; }

    public void setShouldCauseSideEffects(boolean value) { this.shouldCauseSideEffects = value; }

    public boolean shouldCauseSideEffects() { return shouldCauseSideEffects; }
}
