// Stand-in for Minecraft's ParrotModel: only what this mod calls.
package net.minecraft.client.model.animal.parrot;

public class ParrotModel {
}
