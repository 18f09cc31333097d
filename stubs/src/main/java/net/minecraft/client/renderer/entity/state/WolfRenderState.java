// Stand-in for Minecraft's WolfRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public class WolfRenderState extends LivingEntityRenderState {
    public Identifier texture;
    public boolean isAngry;
    public boolean isSitting;
    public float tailAngle = (float) (Math.PI / 5);
    public float headRollAngle;
    public float shakeAnim;
    public float wetShade = 1.0F;
    public ItemStack bodyArmorItem = ItemStack.EMPTY;
}
