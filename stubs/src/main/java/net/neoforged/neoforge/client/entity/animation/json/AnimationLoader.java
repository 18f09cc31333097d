// Stand-in for NeoForge's AnimationLoader: only what this mod calls. Hands out one holder per animation id.
package net.neoforged.neoforge.client.entity.animation.json;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.resources.Identifier;

public final class AnimationLoader {
    public static final AnimationLoader INSTANCE = new AnimationLoader();

    private final Map<Identifier, AnimationHolder> holders = new HashMap<>();

    private AnimationLoader() {
    }

    public synchronized AnimationHolder getAnimationHolder(Identifier key) { return holders.computeIfAbsent(key, AnimationHolder::new); }

    /** Binds an animation to its id (what loading the animation file would do). */
    public synchronized void bind(Identifier key, AnimationDefinition animation) { getAnimationHolder(key).bind(animation); }
}
