/*
 * Makes uniformly scaled item-display carriers for hosted spirits through WitchVisuals.create. It
 * retags them "lotm_hosted_visual" and uses the model "lotm:hosted_<model>". The update method
 * also sets pitch, remove ignores null, and loaded discards any tagged display loaded from disk.
 */
package br.com.dalnoren.revamp;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/** Native item-display model shared by transient hosted spirits; never kept across reloads. */
public final class HostedSpiritVisuals {
	/**
	 * The single scale value is applied to all three axes; null from WitchVisuals.create passes
	 * through.
	 */
	static Display.ItemDisplay create(ServerPlayer p, String model, Vec3 at, float scale) {
		Display.ItemDisplay d = WitchVisuals.create(p, "mirror", at, scale, scale, scale);
		if (d != null) {
			d.getPersistentData().remove("lotm_witch_visual");
			d.getPersistentData().putBoolean("lotm_hosted_visual", true);
			update(d, model, at, 0, 0);
		}
		return d;
	}

	static void update(Display.ItemDisplay d, String model, Vec3 at, float yaw, float pitch) {
		if (d == null || d.isRemoved())
			return;
		Identifier id = Identifier.fromNamespaceAndPath("lotm", "hosted_" + model);
		// The stick stack is swapped only when the model changes; position, yaw and pitch are set
		// every call.
		if (!id.equals(d.getSlot(0).get().get(DataComponents.ITEM_MODEL))) {
			ItemStack item = new ItemStack(Items.STICK);
			item.set(DataComponents.ITEM_MODEL, id);
			d.getSlot(0).set(item);
		}
		d.setPos(at);
		d.setYRot(yaw);
		d.setXRot(pitch);
	}

	static void remove(Entity e) {
		if (e != null)
			e.discard();
	}

	@SubscribeEvent
	public static void loaded(EntityJoinLevelEvent e) {
		// Only entities loaded from disk are dropped; freshly spawned carriers join normally.
		if (e.loadedFromDisk() && e.getEntity().getPersistentData().getBooleanOr("lotm_hosted_visual", false)) {
			e.setCanceled(true);
			e.getEntity().discard();
		}
	}

	private HostedSpiritVisuals() {
	}
}
