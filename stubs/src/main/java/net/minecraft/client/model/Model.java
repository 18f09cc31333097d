// Stand-in for Minecraft's Model: only what this mod calls (with NeoForge's animation lookup).
package net.minecraft.client.model;

import java.util.List;
import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.entity.animation.json.AnimationHolder;
import net.neoforged.neoforge.client.entity.animation.json.AnimationLoader;

public abstract class Model<S> {
    protected final ModelPart root;
    protected final Function<Identifier, RenderType> renderType;
    private final List<ModelPart> allParts;

    public Model(ModelPart root, Function<Identifier, RenderType> renderType) {
        this.root = root;
        this.renderType = renderType;
        this.allParts = root.getAllParts();
    }

    public final RenderType renderType(Identifier texture) { return renderType.apply(texture); }

    public final ModelPart root() { return root; }

    public final List<ModelPart> allParts() { return allParts; }

    public void setupAnim(S state) { resetPose(); }

    public final void resetPose() { for (ModelPart part : allParts) part.resetPose(); }

    public static AnimationHolder getAnimation(Identifier id) { return AnimationLoader.INSTANCE.getAnimationHolder(id); }

    public static Function<Identifier, RenderType> defaultRenderType() { return RenderTypes::entityCutout; }
}
