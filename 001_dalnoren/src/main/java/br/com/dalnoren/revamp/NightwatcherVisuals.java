/*
 * Manages item display entities that serve as visual models. create spawns one with short
 * interpolation and a persistent marker tag. It then positions and scales the entity, and returns
 * null if spawning fails. update swaps the displayed model and moves and rotates the entity. scale
 * sets only the scale part of the transform through a mixin accessor. remove discards the entity.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.revamp.mixin.DisplayAccess;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;

/** Spawns, moves and scales the item-display entities used as visual models. */
public final class NightwatcherVisuals {
    /**
     * Persistent data flag set on every display spawned here, so these entities can be told apart.
     */
    static final String TAG = "lotm_nightwatcher_visual";
    /**
     * Loads 2-tick interpolation, 1-tick teleport smoothing and a view range of 1.2 from a tag,
     * then sets the model, position and uniform scale before spawning.
     */
    static net.minecraft.world.entity.Display.ItemDisplay create(ServerPlayer p,String model,Vec3 at,float scale){var d=EntityTypes.ITEM_DISPLAY.create(p.level(),EntitySpawnReason.EVENT);if(d==null) return null;var tag=new CompoundTag();tag.putInt("interpolation_duration",2);tag.putInt("teleport_duration",1);tag.putFloat("view_range",1.2f);d.load(TagValueInput.create(ProblemReporter.DISCARDING,p.registryAccess(),tag));d.getPersistentData().putBoolean(TAG,true);update(d,model,at,0,0);scale(d,scale,scale,scale);return p.level().addFreshEntity(d)?d:null;}
    /**
     * The stick's model key becomes lotm:nightwatcher_<model>. The stack is replaced only when the
     * key differs, so repeated calls just move the entity. Null or removed entities are skipped.
     */
    static void update(net.minecraft.world.entity.Display.ItemDisplay d,String model,Vec3 at,float yaw,float pitch){if(d==null||d.isRemoved())return;var key=Identifier.fromNamespaceAndPath("lotm","nightwatcher_"+model);if(!key.equals(d.getSlot(0).get().get(DataComponents.ITEM_MODEL))){var item=new ItemStack(Items.STICK);item.set(DataComponents.ITEM_MODEL,key);d.getSlot(0).set(item);}d.setPos(at);d.setYRot(yaw);d.setXRot(pitch);}
    /**
     * Only the scale is given; the other transform parts are passed as null.
     */
    static void scale(net.minecraft.world.entity.Display.ItemDisplay d,float x,float y,float z){if(d!=null)((DisplayAccess)d).lotm$transform(new com.mojang.math.Transformation(null,null,new org.joml.Vector3f(x,y,z),null));}
    static void remove(Entity e){if(e!=null)e.discard();}
    private NightwatcherVisuals(){}
}
