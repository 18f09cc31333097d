/*
 * Decides when a contained mob has gone unattended by its owner for too long. If so, it strips the
 * custody state from the mob's persistent data and schedules the mob to act again. While the owner
 * stays near, the "seen" timestamp keeps being refreshed. Release happens only once ABANDON_TICKS
 * have passed since the last sighting. ownerMayFight limits combat with contract mobs to the
 * expedition owner.
 */
package br.com.dalnoren.world;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

public final class SpecimenCustody {
	/**
	 * 120 seconds at 20 ticks per second, which is 2400 ticks.
	 */
	public static final int ABANDON_TICKS = 120 * 20;

	public static boolean releaseAbandoned(ServerLevel level, Mob actor, long now) {
		CompoundTag tag = actor.getPersistentData();
		// Contract drops and spent specimens are never released.
		if (tag.getBooleanOr("lotm_drop_contract", false) || tag.getBooleanOr("lotm_spent", false)) {
			return false;
		}
		String owner = tag.getStringOr("lotm_contain_owner", "");
		if (owner.isBlank()) {
			return false;
		}
		try {
			// An owner string that is not a UUID throws and counts as an absent owner. A living,
			// non-spectating owner within 64 blocks refreshes the sighting instead.
			if (level.getPlayerByUUID(UUID.fromString(owner)) instanceof ServerPlayer player && player.isAlive()
					&& !player.isSpectator() && player.distanceToSqr(actor) <= 64 * 64) {
				tag.putLong("lotm_contain_seen", now);
				return false;
			}
		} catch (IllegalArgumentException ignored) {
		}
		// The first unattended check only starts the clock, so a mob never releases on that same
		// call.
		if (!tag.contains("lotm_contain_seen")) {
			tag.putLong("lotm_contain_seen", now);
			return false;
		}
		// For example, if the mob was last seen at tick 1000, it is released from tick 3400 on.
		if (now - tag.getLongOr("lotm_contain_seen", now) < ABANDON_TICKS) {
			return false;
		}
		// Release clears the custody and extraction keys, zeroes the action timers, returns the
		// phase to IDLE and defers each next-action time by 60 ticks. It also drops any running
		// extraction.
		for (String key : List.of("lotm_contain_owner", "lotm_contain_seen", "lotm_extract_player",
				"lotm_extract_end", "lotm_last_contain_window")) {
			tag.remove(key);
		}
		for (String key : List.of("lotm_ink_finish", "lotm_charge_start", "lotm_charge_end", "lotm_windup_end",
				"lotm_attack_end")) {
			tag.putLong(key, 0L);
		}
		tag.putInt("lotm_contain_steps", 0);
		tag.putBoolean("lotm_contained", false);
		tag.putString("lotm_phase", "IDLE");
		for (String key : List.of("lotm_next", "lotm_next_ink", "lotm_next_charge", "lotm_next_attack")) {
			tag.putLong(key, now + 60L);
		}
		actor.setTarget(null);
		SpecimenExtraction.cancel(actor.getUUID());
		return true;
	}

	public static boolean ownerMayFight(ServerPlayer player, Mob actor) {
		CompoundTag tag = actor.getPersistentData();
		// Anyone may fight a mob without a drop contract; a contract mob can only be fought by the
		// player whose UUID string matches the expedition owner.
		return !tag.getBooleanOr("lotm_drop_contract", false)
				|| tag.getStringOr("lotm_expedition_owner", "").equals(player.getUUID().toString());
	}

	private SpecimenCustody() {
	}
}
