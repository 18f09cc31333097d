/*
 * Tracks running extractions in a static in-memory map keyed by entity UUID. begin registers a
 * 60-step job for the player who contains the entity and holds the right tool. tick then counts
 * the job down by at most one step per game time while every condition still holds. The final step
 * claims one ingredient through WorldService and marks the entity spent. Any broken condition
 * cancels the job but leaves containment in place. Jobs live only in this map, so nothing is saved
 * with the world.
 */
package br.com.dalnoren.world;

import br.com.dalnoren.L10n;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;

final class SpecimenExtraction {
	/**
	 * remaining counts down from 60; lastTick is the game time of the last step counted.
	 */
	private record Work(UUID owner, String ingredient, boolean axe, int remaining, long lastTick) {
	}

	private static final Map<UUID, Work> ACTIVE = new HashMap<>();

	static void cancel(UUID entity) {
		ACTIVE.remove(entity);
	}

	static boolean tool(ServerPlayer p, boolean axe) {
		return axe ? p.getMainHandItem().is(ItemTags.AXES) : p.getMainHandItem().is(Items.SHEARS);
	}

	/**
	 * The distance is squared, so 16 means four blocks. The player also needs line of sight, use
	 * permission at the entity's position and must be recorded as its containment owner.
	 */
	static boolean valid(ServerPlayer p, LivingEntity e, boolean axe) {
		return p.isAlive() && !p.isSpectator() && e.isAlive() && p.level() == e.level() && tool(p, axe)
				&& p.distanceToSqr(e) <= 16 && p.hasLineOfSight(e)
				&& WorldService.mayUse(p, e.blockPosition())
				&& e.getPersistentData().getStringOr("lotm_contain_owner", "").equals(p.getUUID().toString());
	}

	static void begin(ServerPlayer p, LivingEntity e, String ingredient, boolean axe) {
		if (!valid(p, e, axe) || !e.getPersistentData().getBooleanOr("lotm_contained", false)
				|| e.getPersistentData().getBooleanOr("lotm_spent", false)) {
			return;
		}
		// Sneak-interacting cancels a running job instead of starting one.
		if (p.isShiftKeyDown()) {
			cancel(e.getUUID());
			p.sendSystemMessage(L10n.component("Extração cancelada; a contenção foi preservada."), true);
			return;
		}
		// Interacting again while a job runs does not restart its countdown.
		if (ACTIVE.containsKey(e.getUUID())) {
			return;
		}
		// 60 steps at one per tick is 3 seconds at 20 ticks per second, matching the message.
		ACTIVE.put(e.getUUID(), new Work(p.getUUID(), ingredient, axe, 60, e.level().getGameTime()));
		p.sendSystemMessage(L10n.component(
				"Porção selecionada. Mantenha a ferramenta, a visão e a distância por 3 s. Agache e interaja para cancelar."),
				true);
	}

	static void tick(ServerLevel level, LivingEntity e, long now) {
		Work work = ACTIVE.get(e.getUUID());
		if (work == null) {
			return;
		}
		Player actor = level.getPlayerByUUID(work.owner());
		if (!(actor instanceof ServerPlayer p) || !valid(p, e, work.axe())
				|| !e.getPersistentData().getBooleanOr("lotm_contained", false)
				|| e.getPersistentData().getBooleanOr("lotm_spent", false)) {
			cancel(e.getUUID());
			if (actor instanceof ServerPlayer player) {
				player.sendSystemMessage(
						L10n.component("Extração interrompida. A contenção permanece; selecione novamente."), true);
			}
			return;
		}
		// Ignores repeat calls at the same or an earlier game time, so extra calls cannot speed
		// the job up.
		if (now <= work.lastTick()) {
			return;
		}
		// Starting from 60, 59 calls each step the count down; the 60th qualifying call finishes
		// the job.
		if (work.remaining() > 1) {
			ACTIVE.put(e.getUUID(), new Work(work.owner(), work.ingredient(), work.axe(), work.remaining() - 1, now));
			return;
		}
		// The job is removed before claiming, so a failed claim leaves nothing running; the entity
		// is marked spent only if the claim under its "specimen:" key succeeds.
		cancel(e.getUUID());
		if (WorldService.claim(level, "specimen:" + e.getUUID(), p, work.ingredient(), 1, 6)) {
			CompoundTag t = e.getPersistentData();
			t.putBoolean("lotm_spent", true);
			t.putLong("lotm_resolved_at", now);
			e.setCustomName(L10n.component("Espécime extraído · uma porção"));
		}
	}
}
