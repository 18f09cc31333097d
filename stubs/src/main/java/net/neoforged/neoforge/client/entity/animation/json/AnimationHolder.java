// Stand-in for NeoForge's AnimationHolder: a named animation, bound once the loader has it.
package net.neoforged.neoforge.client.entity.animation.json;

import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.resources.Identifier;

public final class AnimationHolder {
    private final Identifier key;
    private AnimationDefinition value;

    AnimationHolder(Identifier key) {
        this.key = key;
    }

    public Identifier key() { return key; }

    void bind(AnimationDefinition value) { this.value = value; }

    public boolean isBound() { return value != null; }

    /** The animation, or an empty one while none is loaded (no animation files are read here). */
    public AnimationDefinition get() { return value != null ? value : AnimationDefinition.EMPTY; }
}
