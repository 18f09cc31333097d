// Stand-in for Minecraft's Relative: only what this mod calls.
package net.minecraft.world.entity;

import java.util.EnumSet;
import java.util.Set;

public enum Relative {
    X, Y, Z, Y_ROT, X_ROT, DELTA_X, DELTA_Y, DELTA_Z, ROTATE_DELTA;

    public static final Set<Relative> ALL = Set.of(values());
    public static final Set<Relative> ROTATION = Set.of(Y_ROT, X_ROT);
    public static final Set<Relative> DELTA = Set.of(DELTA_X, DELTA_Y, DELTA_Z, ROTATE_DELTA);

    public static Set<Relative> union(Set<Relative> a, Set<Relative> b) {
        EnumSet<Relative> out = EnumSet.noneOf(Relative.class);
        out.addAll(a);
        out.addAll(b);
        return out;
    }
}
