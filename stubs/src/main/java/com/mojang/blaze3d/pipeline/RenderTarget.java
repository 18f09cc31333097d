// Stand-in for the renderer's RenderTarget: only what this mod calls. Sizes and texture handles; no GPU memory.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public abstract class RenderTarget {
    public int width;
    public int height;
    protected final String label;
    protected GpuTexture colorTexture;
    protected GpuTextureView colorTextureView;
    protected GpuTexture depthTexture;
    protected GpuTextureView depthTextureView;

    protected RenderTarget(String label) { this.label = label; }

    protected void createBuffers(int width, int height, GpuFormat color, GpuFormat depth) {
        this.width = width;
        this.height = height;
        colorTexture = color == null ? null : new GpuTexture(label + " color", color, width, height);
        colorTextureView = colorTexture == null ? null : new GpuTextureView(colorTexture);
        depthTexture = depth == null ? null : new GpuTexture(label + " depth", depth, width, height);
        depthTextureView = depthTexture == null ? null : new GpuTextureView(depthTexture);
    }

    public void resize(int width, int height) {
        GpuFormat color = colorTexture == null ? null : colorTexture.getFormat();
        GpuFormat depth = depthTexture == null ? null : depthTexture.getFormat();
        destroyBuffers();
        createBuffers(width, height, color, depth);
    }

    /**
     * The views are set to null without being closed, while the game's RenderTarget closes its
     * texture views as well as the textures.
     */
    public void destroyBuffers() {
        if (colorTexture != null) colorTexture.close();
        if (depthTexture != null) depthTexture.close();
        colorTexture = null;
        colorTextureView = null;
        depthTexture = null;
        depthTextureView = null;
    }

    public GpuTexture getColorTexture() { return colorTexture; }
    public GpuTextureView getColorTextureView() { return colorTextureView; }
    public GpuTexture getDepthTexture() { return depthTexture; }
    public GpuTextureView getDepthTextureView() { return depthTextureView; }
}
