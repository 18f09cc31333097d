// Stand-in for Minecraft's EntityRenderDispatcher: only what this mod calls. Builds each entity
// type's renderer from the registered provider on first use and extracts render states, applying
// the registered render state modifiers of the renderer's class as NeoForge does.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

public class EntityRenderDispatcher {
    private final EntityModelSet modelSet = new EntityModelSet();
    private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new HashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private final List<RegisterRenderStateModifiersEvent.Modifier> modifiers = new ArrayList<>();

    private Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> playerRenderers;

    public EntityModelSet getModelSet() { return modelSet; }

    /** The player renderers, one per skin model, built on first use. */
    public Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> getPlayerRenderers() {
        if (playerRenderers == null) {
            playerRenderers = new EnumMap<>(PlayerModelType.class);
            playerRenderers.put(PlayerModelType.WIDE, new AvatarRenderer<>(context(), false));
            playerRenderers.put(PlayerModelType.SLIM, new AvatarRenderer<>(context(), true));
        }
        return playerRenderers;
    }

    /** Builds every registered renderer now and returns them by entity type. */
    public Map<EntityType<?>, EntityRenderer<?, ?>> buildRenderers() {
        for (Map.Entry<EntityType<?>, EntityRendererProvider<?>> e : providers.entrySet())
            renderers.computeIfAbsent(e.getKey(), t -> e.getValue().create(context()));
        return renderers;
    }

    public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        providers.put(type, provider);
        renderers.remove(type);
    }

    /** The modifiers mods registered; the start adds them once. */
    public void addModifiers(List<RegisterRenderStateModifiersEvent.Modifier> added) { modifiers.addAll(added); }

    /**
     * A new context is made on each call, so renderers do not share one, unlike Minecraft, which
     * builds one context per reload.
     */
    public EntityRendererProvider.Context context() { return new EntityRendererProvider.Context(this, modelSet); }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player)
            return (EntityRenderer<? super T, ?>) getPlayerRenderers().get(player.getSkin().model());
        EntityType<?> type = entity.getType();
        EntityRenderer<?, ?> renderer = renderers.get(type);
        if (renderer == null) {
            EntityRendererProvider<?> provider = providers.get(type);
            if (provider == null) return null;
            renderer = provider.create(context());
            renderers.put(type, renderer);
        }
        return (EntityRenderer<? super T, ?>) renderer;
    }

    @SuppressWarnings("unchecked")
    public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTick) {
        EntityRenderer<E, ?> renderer = (EntityRenderer<E, ?>) getRenderer(entity);
        if (renderer == null) return null;
        EntityRenderState state = renderer.createRenderState(entity, partialTick);
        for (RegisterRenderStateModifiersEvent.Modifier m : modifiers)
            if (m.rendererClass().isInstance(renderer)) m.modifier().accept(entity, state);
        return state;
    }
}
