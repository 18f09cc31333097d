// Stand-in for the renderer's RenderType: only what this mod calls. A named draw setup; nothing is drawn.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {
}
