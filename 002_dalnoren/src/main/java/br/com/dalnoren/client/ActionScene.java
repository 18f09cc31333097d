/*
 * Tracks server-sent skill cues by visual id and decides which are shown, which are dropped as old
 * or out of order, and which play a sound. accept keeps the newest revision and phase of each id
 * in a bounded seen map, and keeps live effects in a bounded active map; tick expires them and
 * visible returns a snapshot. A change of dimension clears everything, including the sound dedupe
 * set and the sound rate limit.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.presentation.ActionVisual;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Revision-safe local state machine. Lifetimes come from server samples, never the wall clock. */
final class ActionScene {
	record Visible(LotmNetwork.SkillCue cue, long expires, long localSample) {
		long sampleAge(long now) { return ActionAnimationClock.elapsed(now, localSample); }
		/**
		 * Server age at sampling plus local ticks since sampling, saturating on overflow; e.g.
		 * started 100, sampled 110, sampled locally 5 ticks ago gives 15.
		 */
		long age(long now) { return ActionAnimationClock.add(cue.visual().sampleTick() - cue.visual().startedTick(), sampleAge(now)); }
	}

	private record Seen(int revision, String phase) {}

	private final LinkedHashMap<Long, Seen> seen = new LinkedHashMap<>();
	private final LinkedHashMap<Long, Visible> active = new LinkedHashMap<>();
	private final LinkedHashSet<String> sounds = new LinkedHashSet<>();
	private String dimension = "";
	private long lastSound = Long.MIN_VALUE;

	boolean accept(LotmNetwork.SkillCue cue, String currentDimension, long now) {
		if (!dimension.equals(currentDimension)) { reset(); dimension = currentDimension; }
		ActionVisual visual = cue.visual();
		if (visual.id() == 0L || !visual.dimension().equals(currentDimension)
				|| visual.sampleTick() > ActionAnimationClock.add(now, 20L)) return false;
		// Persistent phases live for the cue's duration, at least 1 tick, and all others for 12
		// ticks.
		long lifetime = ActionVisual.persistent(cue.phase()) ? Math.max(1, cue.durationTicks()) : 12L;
		Seen prior = seen.get(visual.id());
		if (cue.phase().equals("hide")) {
			if (prior == null || visual.revision() < prior.revision()) return false;
			active.remove(visual.id());
			return true;
		}
		// Older revisions are ignored, and an equal revision is ignored while still shown or after
		// a terminal phase, so a replayed cue does not restart an effect.
		if (prior != null && (visual.revision() < prior.revision()
				|| visual.revision() == prior.revision() && (active.containsKey(visual.id()) || ActionVisual.terminal(prior.phase())))) return false;
		long sampleAge = ActionAnimationClock.elapsed(now, visual.sampleTick());
		// A non-terminal cue already as old as its lifetime is stale; only an owner's
		// non-persistent cue with a message is still accepted, and it is never made visible.
		boolean stale = !ActionVisual.terminal(cue.phase()) && sampleAge >= lifetime;
		if (stale) {
			// Keep a player's result text for the server's finite lifetime; drop stale spectator effects.
			if (!cue.owner() || cue.message().isBlank() || ActionVisual.persistent(cue.phase())) return false;
		}
		// Insertion order makes the oldest tracked id the first to be evicted once more than 512
		// are held.
		seen.put(visual.id(), new Seen(visual.revision(), cue.phase()));
		while (seen.size() > 512) seen.remove(seen.keySet().iterator().next());
		if (ActionVisual.terminal(cue.phase())) active.remove(visual.id());
		else if (!stale) {
			// Clamping to now keeps a sample from the future from giving a negative local age.
			long localSample = Math.min(now, visual.sampleTick());
			active.put(visual.id(), new Visible(cue, ActionAnimationClock.add(localSample, lifetime), localSample)); while (active.size() > 128) active.remove(active.keySet().iterator().next());
		}
		return true;
	}

	void tick(long now) { active.values().removeIf(v -> v.expires() <= now); }
	List<Visible> visible() { return List.copyOf(active.values()); }

	boolean sound(LotmNetwork.SkillCue cue, long now) {
		if (!Set.of("cast", "impact", "complete", "divination", "ritual").contains(cue.phase())
				|| cue.visual().profile() == ActionVisual.Profile.QUIET) return false;
		String key = cue.visual().id() + ":" + cue.phase();
		if (!sounds.add(key)) return false;
		while (sounds.size() > 512) sounds.remove(sounds.iterator().next());
		// The dedupe key is consumed even when the sound is then suppressed for being sampled over
		// 3 ticks ago or under 6 ticks after the last sound.
		if (ActionAnimationClock.elapsed(now, cue.visual().sampleTick()) > 3L
				|| lastSound != Long.MIN_VALUE && ActionAnimationClock.elapsed(now, lastSound) < 6L) return false;
		lastSound = now;
		return true;
	}

	void reset() { seen.clear(); active.clear(); sounds.clear(); dimension = ""; lastSound = Long.MIN_VALUE; }
}
