/*
 * Registers the client renderers for the mod's mobs, mostly by subclassing vanilla renderers and
 * swapping only the texture. register must run from the RegisterRenderers event. It lets the
 * expansion renderers register first, then binds four fixed mobs, the tutor, and one
 * ServiceHumanRenderer for each entry in ExpansionOrganizations.CONTACTS.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.world.MobContent;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;

import net.minecraft.client.model.animal.squid.SquidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.GoatRenderer;
import net.minecraft.client.renderer.entity.IronGolemRenderer;
import net.minecraft.client.renderer.entity.OcelotRenderer;
import net.minecraft.client.renderer.entity.SquidRenderer;
import net.minecraft.client.renderer.entity.state.FelineRenderState;
import net.minecraft.client.renderer.entity.state.GoatRenderState;
import net.minecraft.client.renderer.entity.state.IronGolemRenderState;
import net.minecraft.client.renderer.entity.state.SquidRenderState;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public final class MobRenderers {
    /**
     * Builds a texture id under the lotm namespace, for example "lavos" gives
     * lotm:textures/entity/lavos.png.
     */
    private static Identifier skin(String name) {
        return Identifier.fromNamespaceAndPath("lotm", "textures/entity/" + name + ".png");
    }

    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        ExpansionMobRenderers.register(event);
        event.registerEntityRenderer(MobContent.LAVOS.get(), LavosRenderer::new);
        event.registerEntityRenderer(MobContent.HORNACIS.get(), HornacisRenderer::new);
        event.registerEntityRenderer(MobContent.FOG_TREANT.get(), TreantRenderer::new);
        event.registerEntityRenderer(MobContent.DARK_PATTERN_PANTHER.get(), PantherRenderer::new);
        // The tutor gets the same renderer class with a fixed "fool" key and 3. Each contact below
        // passes its own map key and 1.
        event.registerEntityRenderer(MobContent.TUTOR.get(), context -> new ServiceHumanRenderer<>(context, "fool", 3));
        ExpansionOrganizations.CONTACTS.forEach((path, type) -> event.registerEntityRenderer(type.get(),
                context -> new ServiceHumanRenderer<>(context, path, 1)));
    }

    /**
     * Both model slots get their own fresh bake of the vanilla squid layer, so the shape stays a
     * squid and only the texture changes.
     */
    private static final class LavosRenderer extends SquidRenderer<MobContent.Lavos> {
        LavosRenderer(EntityRendererProvider.Context context) {
            super(context, new SquidModel(context.bakeLayer(ModelLayers.SQUID)),
                    new SquidModel(context.bakeLayer(ModelLayers.SQUID)));
        }

        @Override
        public Identifier getTextureLocation(SquidRenderState state) {
            // Every texture override below ignores the render state and returns one fixed skin.
            return skin("lavos");
        }
    }

    private static final class HornacisRenderer extends GoatRenderer {
        HornacisRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public Identifier getTextureLocation(GoatRenderState state) {
            return skin("hornacis");
        }
    }

    private static final class TreantRenderer extends IronGolemRenderer {
        TreantRenderer(EntityRendererProvider.Context context) {
            super(context);
            // Removes the render layers the iron golem renderer added in super, so only the base
            // model with the treant texture is drawn.
            layers.clear();
        }

        @Override
        public Identifier getTextureLocation(IronGolemRenderState state) {
            return skin("fog_treant");
        }
    }

    private static final class PantherRenderer extends OcelotRenderer {
        PantherRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public Identifier getTextureLocation(FelineRenderState state) {
            return skin("dark_pattern_panther");
        }
    }

    private MobRenderers() {
    }
}
