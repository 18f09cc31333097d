// Stand-in for Minecraft's AdultWolfModel: only what this mod calls.
package net.minecraft.client.model.animal.wolf;

public class AdultWolfModel {
}
