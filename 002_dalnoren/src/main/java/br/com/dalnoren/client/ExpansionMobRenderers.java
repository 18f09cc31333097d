/*
 * Binds a client renderer to each entity type in four content registries when NeoForge fires its
 * renderer-registration event. Enemy, bestiary and mythic entries each get one dedicated renderer
 * built with the entry id. Expansion species go through an ordered chain of checks: two special
 * ids and three geometry tables. Whatever is left falls to a switch on the catalog's model name,
 * which picks a renderer built on a vanilla one. Most of those keep the vanilla model and
 * animation, drop the inherited layers and draw a texture derived from the species id by skin; the
 * unicorn also adds a horn and animated wings to the horse mesh.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.world.bestiary.BestiaryContent;
import br.com.dalnoren.world.enemy.EnemyContent;
import br.com.dalnoren.world.expansion.ExpansionCreatureCatalog;
import br.com.dalnoren.world.expansion.ExpansionCreatureContent;
import br.com.dalnoren.world.mythic.MythicContent;

import net.minecraft.client.model.animal.equine.AbstractEquineModel;
import net.minecraft.client.model.animal.equine.HorseModel;
import net.minecraft.client.model.animal.squid.SquidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.AbstractHorseRenderer;
import net.minecraft.client.renderer.entity.ArmadilloRenderer;
import net.minecraft.client.renderer.entity.BeeRenderer;
import net.minecraft.client.renderer.entity.CodRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.FrogRenderer;
import net.minecraft.client.renderer.entity.IronGolemRenderer;
import net.minecraft.client.renderer.entity.OcelotRenderer;
import net.minecraft.client.renderer.entity.ParrotRenderer;
import net.minecraft.client.renderer.entity.PhantomRenderer;
import net.minecraft.client.renderer.entity.RabbitRenderer;
import net.minecraft.client.renderer.entity.RavagerRenderer;
import net.minecraft.client.renderer.entity.SilverfishRenderer;
import net.minecraft.client.renderer.entity.SpiderRenderer;
import net.minecraft.client.renderer.entity.SquidRenderer;
import net.minecraft.client.renderer.entity.VexRenderer;
import net.minecraft.client.renderer.entity.WitchRenderer;
import net.minecraft.client.renderer.entity.state.ArmadilloRenderState;
import net.minecraft.client.renderer.entity.state.BeeRenderState;
import net.minecraft.client.renderer.entity.state.EquineRenderState;
import net.minecraft.client.renderer.entity.state.FelineRenderState;
import net.minecraft.client.renderer.entity.state.FrogRenderState;
import net.minecraft.client.renderer.entity.state.IronGolemRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.entity.state.ParrotRenderState;
import net.minecraft.client.renderer.entity.state.PhantomRenderState;
import net.minecraft.client.renderer.entity.state.RabbitRenderState;
import net.minecraft.client.renderer.entity.state.RavagerRenderState;
import net.minecraft.client.renderer.entity.state.SquidRenderState;
import net.minecraft.client.renderer.entity.state.VexRenderState;
import net.minecraft.client.renderer.entity.state.WitchRenderState;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Explicit renderer bindings for the expansion entities, reusing vanilla or custom procedural geometry. */
public final class ExpansionMobRenderers {

    /**
     * Calls get() on every registry entry while the event runs, so all four registries must
     * already hold their entity types. Each lambda captures its own id, so every renderer instance
     * the game later creates knows which entry it draws.
     */
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        EnemyContent.ENEMIES.forEach((id, type) ->
                event.registerEntityRenderer(type.get(), context -> new EnemyRenderer<>(context, id)));
        BestiaryContent.ENEMIES.forEach((id, type) ->
                event.registerEntityRenderer(type.get(), context -> new BestiaryRenderer(context, id)));
        MythicContent.ENEMIES.forEach((id, type) ->
                event.registerEntityRenderer(type.get(), context -> new MythicCreatureRenderer(context, id)));
        // Order decides ties. The succubus check comes first, so that id always gets its own
        // renderer. An id listed in both RefinedCreatureRenderer.GEOMETRY and
        // EnemyRenderer.GEOMETRY gets the refined renderer. Reordering these branches silently
        // changes which renderer a species uses.
        ExpansionCreatureContent.SPECIES.forEach((id, type) -> {
            if (id.equals("succubus")) {
                event.registerEntityRenderer(type.get(), SuccubusCreatureRenderer::new);
            } else if (RefinedCreatureRenderer.GEOMETRY.containsKey(id)) {
                event.registerEntityRenderer(type.get(), context -> new RefinedCreatureRenderer<>(context, id));
            } else if (EnemyRenderer.GEOMETRY.containsKey(id)) {
                event.registerEntityRenderer(type.get(), context -> new EnemyRenderer<>(context, id));
            } else if (id.equals("black_hunter_lizard")) {
                event.registerEntityRenderer(type.get(), BlackHunterLizardRenderer::new);
            } else if (AnatomicalCreatureRenderer.GEOMETRY.containsKey(id)) {
                event.registerEntityRenderer(type.get(), context -> new AnatomicalCreatureRenderer<>(context, id));
            } else {
            // Raw type: the vanilla-based renderers below each bind a different entity class.
            EntityRendererProvider factory = switch (
                    ExpansionCreatureCatalog.INSTANCE.species(id).model()) {
                // Only flying_unicorn gets the winged model; every other species whose catalog
                // model is horse shares the plain horse mesh and differs only by texture.
                case "horse" -> id.equals("flying_unicorn")
                        ? context -> new UnicornRenderer(context, id)
                        : context -> new HorseSkin(context, id);
                case "squid" -> context -> new CephalopodRenderer(context, id);
                case "cod" -> context -> new CodSkin(context, id);
                case "parrot" -> context -> new ParrotSkin(context, id);
                case "ocelot" -> context -> new OcelotSkin(context, id);
                case "spider" -> context -> new SpiderSkin(context, id);
                case "vex" -> context -> new VexSkin(context, id);
                case "iron_golem" -> context -> new IronGolemSkin(context, id);
                case "ravager" -> context -> new RavagerSkin(context, id);
                case "rabbit" -> context -> new RabbitSkin(context, id);
                case "witch" -> context -> new WitchSkin(context, id);
                case "bee" -> context -> new BeeSkin(context, id);
                case "silverfish" -> context -> new SilverfishSkin(context, id);
                case "frog" -> context -> new FrogSkin(context, id);
                case "phantom" -> context -> new PhantomSkin(context, id);
                case "armadillo" -> context -> new ArmadilloSkin(context, id);
                // Startup fails here with the species id in the message when a catalog entry names
                // a model that has no case. Adding a new model name to the catalog therefore
                // requires a matching case.
                default -> throw new IllegalStateException("No renderer for " + id);
            };
                // The raw provider type lets one variable hold factories whose renderers are bound
                // to different entity classes.
                event.registerEntityRenderer(type.get(), factory);
            }
        });
    }

    /**
     * Builds the texture identifier in the lotm namespace from the species id, for example
     * flying_unicorn resolves to lotm:textures/entity/creatures/flying_unicorn.png, so each
     * species needs an image at exactly that path.
     */
    private static Identifier skin(String id) {
        return Identifier.fromNamespaceAndPath("lotm", "textures/entity/creatures/" + id + ".png");
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private ExpansionMobRenderers() {}

    /**
     * Horse renderer that builds its mesh from the equine body definition directly instead of
     * baking a registered model layer, and draws a single per-species skin.
     */
    private static final class HorseSkin extends AbstractHorseRenderer<
            ExpansionCreatureContent.HorseActor, EquineRenderState, HorseModel> {
        private final String id;

        HorseSkin(EntityRendererProvider.Context context, String id) {
            // The second model is used for young animals; both come from plainHorse, so foals use
            // the same full horse mesh.
            super(context, plainHorse(), plainHorse());
            this.id = id;
            // Drops whatever layers the superclass constructor added, so only the base model with
            // the species skin is drawn; the other skin renderers below clear their layers for the
            // same reason.
            this.layers.clear();
        }

        /**
         * Bakes a fresh root on every call, so the adult and young models never share ModelPart
         * objects whose rotations setupAnim mutates each frame. The 128 by 128 size sets how UV
         * offsets map onto the skin image.
         */
        private static HorseModel plainHorse() {
            return new HorseModel(LayerDefinition.create(
                    AbstractEquineModel.createBodyMesh(CubeDeformation.NONE), 128, 128).bakeRoot());
        }

        @Override
        public EquineRenderState createRenderState() {
            return new EquineRenderState();
        }

        @Override
        public Identifier getTextureLocation(EquineRenderState state) {
            return skin(id);
        }
    }

    /** Horn and flapping wings layered over the vanilla horse skeleton. */
    private static final class UnicornModel extends HorseModel {
        /**
         * Kept as fields so setupAnim can rotate the wings every frame without looking them up
         * again.
         */
        private final ModelPart leftWing;
        private final ModelPart rightWing;

        UnicornModel() {
            // The two getChild lookups depend on the part names added in createRoot; renaming one
            // side breaks construction.
            super(createRoot());
            leftWing = body.getChild("lotm_left_wing");
            rightWing = body.getChild("lotm_right_wing");
        }

        private static ModelPart createRoot() {
            MeshDefinition mesh = AbstractEquineModel.createBodyMesh(CubeDeformation.NONE);
            // The horn hangs from head_parts so it follows head pitch and yaw. Its three boxes
            // stack without gaps and taper, all centred on x 0 and z -3: y -14 to -10 at width 2,
            // y -18 to -14 at width 1.3, and y -21 to -18 at width 0.6.
            PartDefinition head = mesh.getRoot().getChild("head_parts");
            head.addOrReplaceChild("lotm_horn", CubeListBuilder.create()
                    .texOffs(64, 20).addBox(-1.0F, -14.0F, -4.0F, 2.0F, 4.0F, 2.0F)
                    .texOffs(64, 26).addBox(-0.65F, -18.0F, -3.65F, 1.3F, 4.0F, 1.3F)
                    .texOffs(64, 32).addBox(-0.3F, -21.0F, -3.3F, 0.6F, 3.0F, 0.6F),
                    PartPose.ZERO);
            // Each wing pivots at the body's upper front edge, 4 units to either side, and extends
            // outward. The main panel is 13 long and 8 deep, and a 9 by 5 trailing panel sits
            // behind it. The right wing uses negative x and mirrored texturing to match the left.
            PartDefinition body = mesh.getRoot().getChild("body");
            body.addOrReplaceChild("lotm_left_wing", CubeListBuilder.create()
                    .texOffs(64, 0).addBox(0.0F, 0.0F, -4.0F, 13.0F, 1.0F, 8.0F)
                    .texOffs(64, 10).addBox(6.0F, 0.0F, 4.0F, 9.0F, 1.0F, 5.0F),
                    PartPose.offset(4.0F, -4.0F, -4.0F));
            body.addOrReplaceChild("lotm_right_wing", CubeListBuilder.create()
                    .texOffs(64, 0).mirror().addBox(-13.0F, 0.0F, -4.0F, 13.0F, 1.0F, 8.0F)
                    .texOffs(64, 10).addBox(-15.0F, 0.0F, 4.0F, 9.0F, 1.0F, 5.0F),
                    PartPose.offset(-4.0F, -4.0F, -4.0F));
            // The horn and wing UVs all start at column 64, so they use the right half of the
            // 128-wide skin sheet.
            return LayerDefinition.create(mesh, 128, 128).bakeRoot();
        }

        @Override
        public void setupAnim(EquineRenderState state) {
            // The vanilla horse pose is applied first, and only the wing rotations are overwritten
            // afterwards.
            super.setupAnim(state);
            // The wings fold while eatAnimation is above 0.2. Otherwise the flap speed grows with
            // walk speed and its size with standAnimation. At rest it is 0.16 radians per tick (a
            // period of about 39 ticks) with amplitude 0.25. At full walk and stand it is 0.38 per
            // tick with amplitude 0.5.
            boolean grounded = state.eatAnimation > 0.2F;
            float flap = grounded ? 0.0F
                    : (float) Math.sin(state.ageInTicks * (0.16F + state.walkAnimationSpeed * 0.22F))
                            * (0.25F + state.standAnimation * 0.25F);
            // Folded wings sit at 0.12 radians. Airborne lift ranges from 0.35 with standAnimation
            // at 0 to 0.9 with it at 1.
            float lift = grounded ? 0.12F : 0.35F + state.standAnimation * 0.55F;
            // The two sides take opposite signs because they mirror each other around the body.
            // With lift 0.35 and flap 0.25, left gets -0.1 and right 0.1, so both wings rise and
            // fall together.
            leftWing.zRot = -lift + flap;
            rightWing.zRot = lift - flap;
        }
    }

    /**
     * Same setup as the plain horse renderer but with the winged model. It creates two separate
     * UnicornModel instances so the adult and young poses never share parts.
     */
    private static final class UnicornRenderer extends AbstractHorseRenderer<
            ExpansionCreatureContent.HorseActor, EquineRenderState, UnicornModel> {
        private final String id;

        UnicornRenderer(EntityRendererProvider.Context context, String id) {
            super(context, new UnicornModel(), new UnicornModel());
            this.id = id;
            layers.clear();
        }

        @Override
        public EquineRenderState createRenderState() {
            return new EquineRenderState();
        }

        @Override
        public Identifier getTextureLocation(EquineRenderState state) {
            return skin(id);
        }
    }

    /**
     * Keeps the vanilla cod model and animation and only swaps the texture; the following skin
     * classes repeat this pattern for their own vanilla base.
     */
    private static final class CodSkin extends CodRenderer {
        private final String id;

        CodSkin(EntityRendererProvider.Context context, String id) {
            super(context);
            this.id = id;
            layers.clear();
        }

        @Override
        public Identifier getTextureLocation(LivingEntityRenderState state) {
            return skin(id);
        }
    }

    /**
     * The state is ignored, so whatever color variant the vanilla parrot logic would select is
     * replaced by the single species texture.
     */
    private static final class ParrotSkin extends ParrotRenderer {
        private final String id;

        ParrotSkin(EntityRendererProvider.Context context, String id) {
            super(context);
            this.id = id;
            layers.clear();
        }

        @Override
        public Identifier getTextureLocation(ParrotRenderState state) {
            return skin(id);
        }
    }

    /**
     * The feline render state carries the ocelot's pose data, but texture choice here never reads
     * it.
     */
    private static final class OcelotSkin extends OcelotRenderer {
        private final String id;

        OcelotSkin(EntityRendererProvider.Context context, String id) {
            super(context);
            this.id = id;
            layers.clear();
        }

        @Override
        public Identifier getTextureLocation(FelineRenderState state) {
            return skin(id);
        }
    }

    /**
     * Parameterized with the expansion's SpiderActor class so it can be registered for that entity
     * type rather than the vanilla spider.
     */
    private static final class SpiderSkin extends SpiderRenderer<ExpansionCreatureContent.SpiderActor> {
        private final String id;

        SpiderSkin(EntityRendererProvider.Context context, String id) {
            super(context);
            this.id = id;
            layers.clear();
        }

        @Override
        public Identifier getTextureLocation(LivingEntityRenderState state) {
            return skin(id);
        }
    }

    /**
     * Vex pose and charge animation stay vanilla; only the image changes.
     */
    private static final class VexSkin extends VexRenderer {
        private final String id;

        VexSkin(EntityRendererProvider.Context context, String id) {
            super(context);
            this.id = id;
            layers.clear();
        }

        @Override
        public Identifier getTextureLocation(VexRenderState state) {
            return skin(id);
        }
    }

    /**
     * Inherits iron golem animation, including its arm swing, unchanged.
     */
    private static final class IronGolemSkin extends IronGolemRenderer {
        private final String id;

        IronGolemSkin(EntityRendererProvider.Context context, String id) {
            super(context);
            this.id = id;
            layers.clear();
        }

        @Override
        public Identifier getTextureLocation(IronGolemRenderState state) {
            return skin(id);
        }
    }

    /**
     * Ravager animation comes entirely from the vanilla renderer.
     */
    private static final class RavagerSkin extends RavagerRenderer {
        private final String id;

        RavagerSkin(EntityRendererProvider.Context context, String id) {
            super(context);
            this.id = id;
            layers.clear();
        }

        @Override
        public Identifier getTextureLocation(RavagerRenderState state) {
            return skin(id);
        }
    }

    /**
     * The rabbit state's variant is ignored, so every individual of a species shares one texture.
     */
    private static final class RabbitSkin extends RabbitRenderer {
        private final String id;

        RabbitSkin(EntityRendererProvider.Context context, String id) {
            super(context);
            this.id = id;
            layers.clear();
        }

        @Override
        public Identifier getTextureLocation(RabbitRenderState state) {
            return skin(id);
        }
    }

    /**
     * Witch model and pose come from the vanilla renderer; the layers it adds are cleared below,
     * so nothing beyond the model itself is drawn.
     */
    private static final class WitchSkin extends WitchRenderer {
        private final String id;

        WitchSkin(EntityRendererProvider.Context context, String id) {
            super(context);
            this.id = id;
            layers.clear();
        }

        @Override
        public Identifier getTextureLocation(WitchRenderState state) {
            return skin(id);
        }
    }

    /**
     * Bee wing and body animation is inherited unchanged; the skin must follow the vanilla bee UV
     * layout.
     */
    private static final class BeeSkin extends BeeRenderer {
        private final String id;

        BeeSkin(EntityRendererProvider.Context context, String id) {
            super(context);
            this.id = id;
            layers.clear();
        }

        @Override
        public Identifier getTextureLocation(BeeRenderState state) {
            return skin(id);
        }
    }

    /**
     * Silverfish body segment motion stays vanilla; only the texture path differs per species.
     */
    private static final class SilverfishSkin extends SilverfishRenderer {
        private final String id;

        SilverfishSkin(EntityRendererProvider.Context context, String id) {
            super(context);
            this.id = id;
            layers.clear();
        }

        @Override
        public Identifier getTextureLocation(LivingEntityRenderState state) {
            return skin(id);
        }
    }

    /**
     * The frog state's variant is ignored, giving each species a single texture regardless of the
     * vanilla frog type.
     */
    private static final class FrogSkin extends FrogRenderer {
        private final String id;

        FrogSkin(EntityRendererProvider.Context context, String id) {
            super(context);
            this.id = id;
            layers.clear();
        }

        @Override
        public Identifier getTextureLocation(FrogRenderState state) {
            return skin(id);
        }
    }

    /**
     * Phantom flight and wing motion come from the vanilla renderer.
     */
    private static final class PhantomSkin extends PhantomRenderer {
        private final String id;

        PhantomSkin(EntityRendererProvider.Context context, String id) {
            super(context);
            this.id = id;
            layers.clear();
        }

        @Override
        public Identifier getTextureLocation(PhantomRenderState state) {
            return skin(id);
        }
    }

    /**
     * Armadillo roll-up and peek animations are inherited unchanged.
     */
    private static final class ArmadilloSkin extends ArmadilloRenderer {
        private final String id;

        ArmadilloSkin(EntityRendererProvider.Context context, String id) {
            super(context);
            this.id = id;
            layers.clear();
        }

        @Override
        public Identifier getTextureLocation(ArmadilloRenderState state) {
            return skin(id);
        }
    }

    /**
     * Unlike the other skins, this one passes adult and young models baked from the vanilla squid
     * layer, is parameterized with the expansion's SquidActor class, and does not clear any layers
     * the superclass adds.
     */
    private static final class CephalopodRenderer extends SquidRenderer<ExpansionCreatureContent.SquidActor> {
        private final String id;

        CephalopodRenderer(EntityRendererProvider.Context context, String id) {
            super(context, new SquidModel(context.bakeLayer(ModelLayers.SQUID)),
                    new SquidModel(context.bakeLayer(ModelLayers.SQUID)));
            this.id = id;
        }

        @Override
        public Identifier getTextureLocation(SquidRenderState state) {
            return skin(id);
        }
    }
}
