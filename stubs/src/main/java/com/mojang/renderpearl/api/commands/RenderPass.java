// Stand-in for the renderer's RenderPass: only what this mod calls.
package com.mojang.renderpearl.api.commands;

public class RenderPass {
}
