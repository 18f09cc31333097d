// Stand-in for Minecraft's PolarBearModel: only what this mod calls.
package net.minecraft.client.model.animal.polarbear;

public class PolarBearModel {
}
