// Stand-in for Minecraft's HorseModel: only what this mod calls.
package net.minecraft.client.model.animal.equine;

public class HorseModel {
}
