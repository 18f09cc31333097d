/*
 * Creates item-display carriers for funeral manifestations by borrowing WitchVisuals.create with
 * the "mirror" kind. It swaps the witch marker for "lotm_funeral_visual" and sets the model
 * "lotm:funeral_<name>". The update method moves and rotates a carrier, and loaded discards tagged
 * carriers that come back from disk.
 */
package br.com.dalnoren.revamp;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/** Native manifestation carriers with one item model per funeral kind. */
public final class FuneralVisuals {
	/**
	 * Same as create except for the per-axis scale; a null from WitchVisuals.create is returned as
	 * is.
	 */
	public static Display.ItemDisplay scaled(ServerPlayer p, String name, Vec3 at, float sx, float sy, float sz) {
		Display.ItemDisplay d = WitchVisuals.create(p, "mirror", at, sx, sy, sz);
		if (d != null) {
			d.getPersistentData().remove("lotm_witch_visual");
			d.getPersistentData().putBoolean("lotm_funeral_visual", true);
			update(d, name, at, 0);
		}
		return d;
	}

	public static Display.ItemDisplay create(ServerPlayer p, String name, Vec3 at) {
		Display.ItemDisplay d = WitchVisuals.create(p, "mirror", at, 1, 1, 1);
		if (d != null) {
			d.getPersistentData().remove("lotm_witch_visual");
			d.getPersistentData().putBoolean("lotm_funeral_visual", true);
			update(d, name, at, 0);
		}
		return d;
	}

	public static void update(Display.ItemDisplay d, String name, Vec3 at, float yaw) {
		if (d == null || d.isRemoved())
			return;
		Identifier model = Identifier.fromNamespaceAndPath("lotm", "funeral_" + name);
		// The stick stack is replaced only when the model differs; for example, name "grave"
		// yields lotm:funeral_grave.
		if (!model.equals(d.getSlot(0).get().get(DataComponents.ITEM_MODEL))) {
			ItemStack item = new ItemStack(Items.STICK);
			item.set(DataComponents.ITEM_MODEL, model);
			d.getSlot(0).set(item);
		}
		d.setPos(at);
		d.setYRot(yaw);
	}

	@SubscribeEvent
	public static void loaded(EntityJoinLevelEvent e) {
		if (e.loadedFromDisk() && e.getEntity().getPersistentData().getBooleanOr("lotm_funeral_visual", false)) {
			// Cancelling the join and discarding keeps a reloaded carrier out of the level.
			e.setCanceled(true);
			e.getEntity().discard();
		}
	}

	private FuneralVisuals() {
	}
}
