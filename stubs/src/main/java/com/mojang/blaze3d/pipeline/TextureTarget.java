// Stand-in for the renderer's TextureTarget: only what this mod calls.
package com.mojang.blaze3d.pipeline;

public class TextureTarget {
}
