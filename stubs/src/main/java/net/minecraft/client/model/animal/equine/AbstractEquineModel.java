// Stand-in for Minecraft's AbstractEquineModel: only what this mod calls.
package net.minecraft.client.model.animal.equine;

public class AbstractEquineModel {
}
