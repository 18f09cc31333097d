// Stand-in for the renderer's PoseStack: only what this mod calls.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
