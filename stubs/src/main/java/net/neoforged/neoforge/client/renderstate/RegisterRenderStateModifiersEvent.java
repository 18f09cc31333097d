// Stand-in for NeoForge's RegisterRenderStateModifiersEvent: collects what mods add to entity render states.
package net.neoforged.neoforge.client.renderstate;

import com.google.common.reflect.TypeToken;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterRenderStateModifiersEvent extends Event implements IModBusEvent {
    /** One modifier: the renderer class it applies to and what it does to the state. */
    public record Modifier(Class<?> rendererClass, BiConsumer<Entity, EntityRenderState> modifier) {
    }

    private final List<Modifier> modifiers = new ArrayList<>();

    public RegisterRenderStateModifiersEvent() {
    }

    @SuppressWarnings("unchecked")
    public <E extends Entity, S extends EntityRenderState> void registerEntityModifier(
            TypeToken<? extends EntityRenderer<? extends E, ? extends S>> baseType, BiConsumer<E, S> modifier) {
        modifiers.add(new Modifier(baseType.getRawType(), (BiConsumer<Entity, EntityRenderState>) modifier));
    }

    @SuppressWarnings("unchecked")
    public <E extends Entity, S extends EntityRenderState> void registerEntityModifier(
            Class<? extends EntityRenderer<? extends E, ? extends S>> baseType, BiConsumer<E, S> modifier) {
        modifiers.add(new Modifier(baseType, (BiConsumer<Entity, EntityRenderState>) modifier));
    }

    /**
     * This stub only lists modifiers and never applies them; NeoForge runs them on matching
     * renderers' states.
     */
    public List<Modifier> getModifiers() { return modifiers; }
}
