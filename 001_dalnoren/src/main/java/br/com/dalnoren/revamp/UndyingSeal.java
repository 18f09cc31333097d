/*
 * Binds a timed stress reduction to one artifact instance by writing a compound under KEY into
 * that item's custom data. The compound records the artifact id, owner, expiry time and a
 * reduction value. apply validates the artifact and charges for the seal before writing it. strain
 * halves stress while the seal is valid and removes an expired seal when it sees one. remaining
 * reports the time left, and tick shows a small particle each 20 units for every sealed item in
 * either hand.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.artifact.ArtifactData;
import br.com.dalnoren.domain.Catalog;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

/** Timed seal bound to one specific artifact instance. */
public final class UndyingSeal {
	static final String KEY = "lotm_undying_seal";

	static void apply(ServerPlayer p, LivingEntity body, UUID expected) {
		ItemStack stack = UndyingArts.artifact(body);
		ArtifactData id = ArtifactData.read(stack);
		// Short-circuit order means pay is only attempted when the artifact matches expected and
		// its catalog sequence level is at least 4, so a mismatch costs nothing.
		if (id == null || !id.id().equals(expected) || Catalog.INSTANCE.sequence(id.sequence()).level() < 4 || !UndyingArts.pay(p, body, "death_4_underworld_authority_seal", 35.0, 100)) {
			UndyingArts.say(p, "seal_invalid"); return;
		}
		CompoundTag tag = new CompoundTag();
		tag.putString("artifact", id.id().toString()); tag.putString("owner", body.getUUID().toString());
		// With now=1000, until becomes 7000 (1000 + 6000).
		tag.putLong("until", UndyingArts.now(body) + 20 * 300L); tag.putDouble("reduction", .50);
		// Writing under the same key replaces any earlier seal, so reapplying restarts the timer.
		CustomData.update(DataComponents.CUSTOM_DATA, stack, root -> root.put(KEY, tag));
		UndyingCycle.visual(body, false);
		((ServerLevel)body.level()).sendParticles(UndyingPresentation.SEAL.get(), body.getX(), body.getEyeY() - .3, body.getZ(), 5, .3, .2, .3, .01);
		UndyingArts.say(p, "seal_applied");
	}

	/** Halves the strain while the seal is active; identity and expiry are checked locally. */
	public static double strain(ServerPlayer p, ItemStack stack, double stress) {
		CustomData data = stack.get(DataComponents.CUSTOM_DATA); if (data == null) return stress;
		CompoundTag tag = data.copyTag().getCompoundOrEmpty(KEY); ArtifactData id = ArtifactData.read(stack);
		// A stack with no seal for this artifact, an unreadable artifact, or a sequence level
		// below 4 gets stress back unchanged.
		if (id == null || !tag.getStringOr("artifact", "").equals(id.id().toString()) || Catalog.INSTANCE.sequence(id.sequence()).level() < 4) return stress;
		// Once until <= now, the expired seal is removed here on the first check after expiry, and
		// full stress is returned.
		if (tag.getLongOr("until", 0L) <= UndyingArts.now(p)) {if (data.copyTag().contains(KEY)) CustomData.update(DataComponents.CUSTOM_DATA, stack, root -> root.remove(KEY)); return stress;}
		// For example, stress 8.0 becomes 4.0; the stored reduction value is not read here.
		return stress * 0.5;
	}

	public static long remaining(ItemStack stack, long now) {
		CustomData data = stack.get(DataComponents.CUSTOM_DATA); ArtifactData id = ArtifactData.read(stack); if (data == null || id == null) return 0;
		// The result is until - now clamped at 0, for example until 7000 at now 6500 gives 500; an
		// expired seal is left in place.
		CompoundTag tag = data.copyTag().getCompoundOrEmpty(KEY); return id.id().toString().equals(tag.getStringOr("artifact", "")) ? Math.max(0, tag.getLongOr("until", 0L) - now) : 0;
	}

	static void tick(ServerPlayer p) {
		LivingEntity body = UndyingArts.actor(p);
		if (UndyingArts.now(body) % 20 != 0) return;
		// Each sealed stack adds one particle, so two sealed hands produce two.
		for (ItemStack stack : List.of(body.getMainHandItem(), body.getOffhandItem())) if (remaining(stack, UndyingArts.now(body)) > 0) {
			// Crossing the look vector with straight up gives a horizontal sideways offset of
			// 0.35; looking straight up or down makes it zero.
			Vec3 side = body.getLookAngle().cross(new Vec3(0,1,0)).scale(.35);
			((ServerLevel)body.level()).sendParticles(UndyingPresentation.SEAL.get(), body.getX()+side.x, body.getEyeY()-.4, body.getZ()+side.z, 1, .05, .05, .05, .005);
		}
	}
	private UndyingSeal() {}
}
