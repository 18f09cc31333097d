/*
 * Keeps a player's curse samples as a JSON archive in persistent data, and pairs each sample with
 * a paper item whose custom data holds the same random token. `collect` adds a sample when a
 * module owner holding a glass bottle in the offhand sees a target within 4. `read` and `parse`
 * load and bound-check the archive. `chosen` picks the selected sample only while it is fresh and
 * its paper is held, and `consume` removes the entry together with one paper. An archive that
 * fails parsing yields an invalid instance whose `save` writes nothing, leaving the stored string
 * intact.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.server.PlayerService;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class WitchEvidence {
	/**
	 * `at` uses `RevampSupport.now`, the same clock as the 12,000 freshness window.
	 */
	public record Sample(UUID token, UUID target, String dimension, String label, long at) {}
	public int version = 1;
	public int selected;
	public List<Sample> samples = new ArrayList<>();
	/**
	 * Being transient, `valid` is neither written nor read by Gson and keeps its default of true.
	 */
	public transient boolean valid = true;
	private static final Gson JSON = new Gson();
	private static final String KEY = "lotm_witch_samples_v1";
	private static final String TOKEN = "lotm_witch_sample";
	public static WitchEvidence parse(String raw) {
		// Oversized input is rejected before any JSON work.
		if (raw.length() > 16000) throw new IllegalArgumentException("sample_bound");
		var value = JSON.fromJson(raw, WitchEvidence.class);
		// At most 12 samples are allowed, matching the cap in `collect`, and `selected` must lie
		// in 0 to 11.
		if (value == null || value.version != 1 || value.samples == null || value.samples.size() > 12 || value.selected < 0 || value.selected > 11)
			throw new IllegalArgumentException("samples");
		var ids = new java.util.HashSet<UUID>();
		// Tokens must be unique, dimensions must look like namespace:path and be at most 160
		// characters, labels at most 80, and times non-negative. Any violation throws.
		for (var s : value.samples)
			if (s == null || s.token == null || !ids.add(s.token) || s.target == null || s.dimension == null
				|| !s.dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || s.dimension.length() > 160
				|| s.label == null || s.label.length() > 80 || s.at < 0)
				throw new IllegalArgumentException("sample");
		return value;
	}
	public static WitchEvidence read(ServerPlayer p) {
		var raw = p.getPersistentData().getStringOr(KEY, "");
		// A missing key means an empty but valid archive.
		if (raw.isEmpty()) return new WitchEvidence();
		// Any runtime failure, including malformed JSON, becomes an invalid empty archive.
		try { return parse(raw); } catch (RuntimeException ignored) {
			var e = new WitchEvidence(); e.valid = false; return e;
		}
	}
	public void save(ServerPlayer p) { if (valid) p.getPersistentData().putString(KEY, JSON.toJson(this)); }
	public Sample chosen(ServerPlayer p) {
		if (!valid || samples.isEmpty()) return null;
		// `selected` is clamped to the last index.
		var s = samples.get(Math.min(selected, samples.size() - 1));
		// Fresh means 0 ≤ now−at ≤ 12,000 with the paper held. For example, at=1000 is accepted up
		// to now=13000 and returns null at 13001.
		return RevampSupport.now(p) - s.at <= 12_000 && s.at <= RevampSupport.now(p) && has(p, s.token) ? s : null;
	}
	public static boolean has(ServerPlayer p, UUID id) { return slot(p, id) >= 0; }
	/**
	 * Returns the first inventory slot holding paper whose token string equals `id`, or -1.
	 */
	private static int slot(ServerPlayer p, UUID id) {
		for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
			var s = p.getInventory().getItem(i);
			if (!s.is(Items.PAPER)) continue;
			var tag = s.getOrDefault(DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
			if (tag.getStringOr(TOKEN, "").equals(id.toString())) return i;
		}
		return -1;
	}
	public boolean consume(ServerPlayer p, Sample sample) {
		int slot = slot(p, sample.token);
		if (!valid || slot < 0) return false;
		// Removal relies on record equality, and the paper is shrunk only after the entry is gone.
		if (!samples.remove(sample)) return false;
		p.getInventory().getItem(slot).shrink(1);
		// Keeps `selected` in range: with three samples and `selected`=2, removing one gives
		// min(2,1)=1, and an empty list gives 0.
		selected = Math.min(selected, Math.max(0, samples.size() - 1));
		save(p); p.containerMenu.broadcastChanges(); return true;
	}
	public static void collect(ServerPlayer p, LivingEntity e) {
		if (!RevampModules.acquired(PlayerService.state(p), "revamp_demonia_maldicao") || !p.getOffhandItem().is(Items.GLASS_BOTTLE)) return;
		if (!RevampSupport.visible(p, e, 4)) return;
		var evidence = read(p);
		if (!evidence.valid) return;
		long now = RevampSupport.now(p);
		// A duplicate is refused only while the earlier sample for this target is fresh and its
		// paper is still held.
		if (evidence.samples.stream().anyMatch(s -> s.target.equals(e.getUUID()) && now - s.at < 12_000 && has(p, s.token))) return;
		// The oldest sample is evicted at 12 so the saved archive still passes `parse`.
		if (evidence.samples.size() == 12) evidence.samples.removeFirst();
		var label = e.getDisplayName().getString();
		var sample = new Sample(UUID.randomUUID(), e.getUUID(), p.level().dimension().identifier().toString(),
			label.substring(0, Math.min(80, label.length())), now);
		var paper = new ItemStack(Items.PAPER);
		var tag = new CompoundTag(); tag.putString(TOKEN, sample.token.toString());
		paper.set(DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.of(tag));
		paper.set(DataComponents.CUSTOM_NAME, Component.translatable("lotm.witch.sample_name", sample.label));
		p.getOffhandItem().shrink(1);
		evidence.samples.add(sample); evidence.selected = evidence.samples.size() - 1; evidence.save(p);
		// If the inventory is full, the paper is dropped instead of lost.
		if (!p.getInventory().add(paper)) p.drop(paper, false, Prediction.SERVER_ONLY);
		WitchArts.say(p, "sample", sample.label);
	}
	private WitchEvidence() {}
}
