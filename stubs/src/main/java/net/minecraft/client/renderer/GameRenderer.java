// Stand-in for the renderer's GameRenderer: only what this mod calls. Nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.OptionsRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final GameRenderState gameRenderState = new GameRenderState();
    /**
     * The main target here is a fixed 854 by 480 texture with depth, unlike Minecraft's, which
     * follows the window size.
     */
    private final RenderTarget mainRenderTarget = new TextureTarget("Main", 854, 480, true);

    public Camera mainCamera() { return mainCamera; }
    public RenderTarget mainRenderTarget() { return mainRenderTarget; }
    public GameRenderState gameRenderState() { return gameRenderState; }

    public void render() { renderLevel(); }
    public void renderLevel() {}
    public void render3dHud(CameraRenderState camera, PlayerRenderState player, OptionsRenderState options, boolean lowerHand) {}
}
