/*
 * Render state for human NPCs. It holds outfit, skin, role and pathway flags, plus gesture fields
 * that extractGesture unpacks each frame from the entity's packed gesture value.
 */
package br.com.dalnoren.client.model;

import br.com.dalnoren.world.npc.HumanNpcPresentation;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.Mob;

public class HumanRenderState extends HumanoidRenderState {
    public boolean slim;
    public boolean corrupted;
    public boolean pathOutfit;
    public boolean outfitHelmet;
    public boolean outfitChest;
    public boolean outfitLegs;
    public boolean outfitBoots;
    public int sequence = 9;
    public String pathway = "";
    public int skinVariant;
    public int role;
    public int gesturePhase;
    public int gestureStyle;
    public int gestureDuration;
    public float gestureElapsed;

    public void extractGesture(Mob npc, float partial) {
        // A mob that is not a HumanNpcPresentation.Actor has 0 decoded as its packed gesture.
        long packed = npc instanceof HumanNpcPresentation.Actor actor ? actor.humanGesture() : 0L;
        gesturePhase = HumanNpcPresentation.phase(packed);
        gestureStyle = HumanNpcPresentation.style(packed);
        gestureDuration = HumanNpcPresentation.duration(packed);
        gestureElapsed = HumanNpcPresentation.elapsed(packed, npc.level().getGameTime(), partial);
    }
}
