// Stand-in for Minecraft's EntityTypeTest: only what this mod calls.
package net.minecraft.world.level.entity;

/** Tests whether an object is of a kind, answering it cast to that kind (or null). */
public interface EntityTypeTest<B, T extends B> {
    T tryCast(B value);

    Class<? extends B> getBaseClass();

    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return new EntityTypeTest<>() {
            @Override public T tryCast(B value) { return type.isInstance(value) ? type.cast(value) : null; }
            @Override public Class<? extends B> getBaseClass() { return type; }
        };
    }
}
