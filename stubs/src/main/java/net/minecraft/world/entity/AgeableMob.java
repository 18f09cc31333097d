// Stand-in for Minecraft's AgeableMob: only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class AgeableMob extends PathfinderMob {
    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }

    public abstract AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner);

    public int getAge() { return age; }
    public void setAge(int age) {
        // Crossing between baby and adult only refreshes size here; the game also updates its
        // synced baby flag and calls ageBoundaryReached.
        boolean wasBaby = isBaby();
        this.age = age;
        if (wasBaby != isBaby()) refreshDimensions();
    }
    public void ageUp(int seconds) { setAge(Math.min(0, age + seconds * 20)); }
    public void setBaby(boolean baby) { setAge(baby ? -24000 : 0); }
    @Override public boolean isBaby() { return age < 0; }
    public boolean canBreed() { return false; }

    @Override protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putInt("Age", age);
    }
    @Override protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        setAge(in.getIntOr("Age", 0));
    }
    @Override public void aiStep() {
        super.aiStep();
        if (isAlive()) {
            if (age < 0) setAge(age + 1);
            else if (age > 0) setAge(age - 1);
        }
    }
}
