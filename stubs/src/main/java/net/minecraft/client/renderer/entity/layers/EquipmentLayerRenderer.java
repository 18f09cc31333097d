// Stand-in for the renderer's EquipmentLayerRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity.layers;

public class EquipmentLayerRenderer {
}
