// Stand-in for the renderer's SubmitNodeCollector: only what this mod calls. Submissions are
// dropped: nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class SubmitNodeCollector {
    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type, int light, int overlay,
            int color, TextureAtlasSprite sprite, int outlineColor) {}

    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type, int light, int overlay,
            int outlineColor) {}

    public void submitModelPart(ModelPart part, PoseStack pose, RenderType type, int light, int overlay,
            TextureAtlasSprite sprite, int color, int outlineColor) {}

    public void submitModelPart(ModelPart part, PoseStack pose, RenderType type, int light, int overlay, TextureAtlasSprite sprite) {}
}
