package br.com.dalnoren.powers;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Thread-local casting context that supplies a substitute body and origin for the
 * duration of a single invocation. Without a context, the given player and its eye
 * position are used.
 */
public final class ProphetCasting {
    public record Context(LivingEntity body, Vec3 origin) {}

    private static final ThreadLocal<Context> CURRENT = new ThreadLocal<>();

    public static Context context() {
        return CURRENT.get();
    }

    public static LivingEntity body(ServerPlayer fallback) {
        return CURRENT.get() == null ? fallback : CURRENT.get().body;
    }

    public static Vec3 origin(ServerPlayer fallback) {
        return CURRENT.get() == null ? fallback.getEyePosition() : CURRENT.get().origin;
    }

    /**
     * Sets the context only while the action runs and restores the previous one afterwards, even
     * if the action throws, so nested calls give the outer context back. A null context runs the
     * action with none, so body and origin fall back to the player.
     */
    public static <T> T run(Context context, java.util.function.Supplier<T> action) {
        Context old = CURRENT.get();
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
        try {
            return action.get();
        } finally {
            // Removing rather than storing null leaves the thread with no entry once the outermost
            // call returns.
            if (old == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(old);
            }
        }
    }

    private ProphetCasting() {}
}
