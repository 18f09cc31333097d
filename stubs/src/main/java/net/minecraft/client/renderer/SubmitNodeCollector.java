// Stand-in for Minecraft's SubmitNodeCollector: only what this mod calls.
package net.minecraft.client.renderer;

public class SubmitNodeCollector {
}
