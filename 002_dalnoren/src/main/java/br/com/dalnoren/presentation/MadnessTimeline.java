/*
 * Schedules madness cues from a seeded random source. Each tick call turns sanity into a tier,
 * advances text and whisper schedules, and reports whether running cues must stop and whether a
 * whisper fires. Text pulses pick a new phrase and screen position. Whispers draw variants from a
 * shuffled bag of six and show the matching phrase. Callers read opacity, phrase, side and height
 * from the same state afterwards.
 */
package br.com.dalnoren.presentation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Seeded timeline of whispers and intrusive text as sanity drops. */
public final class MadnessTimeline {
	public static final List<String> PATHWAYS = List.of("fool", "error", "door", "visionary", "sun", "tyrant",
			"white_tower", "hanged_man", "darkness", "death", "twilight_giant", "red_priest", "demoness",
			"hermit", "paragon", "wheel_of_fortune", "justiciar", "black_emperor", "abyss", "chained",
			"moon", "mother");
	public static final int PHRASES_PER_PATHWAY = 6;
	private final Random random;
	private final ArrayDeque<Integer> takes = new ArrayDeque<>();
	private String pathway = "";
	private int tier, phrase, variant, until, start, nextText, nextSound;
	private double side = .5;
	private double height = .25;

	public MadnessTimeline(long seed) {
		random = new Random(seed);
	}

	/** Maps sanity to a madness tier from 0 (none) to 4. */
	public static int tier(double sanity) {
		if (!Double.isFinite(sanity) || sanity >= 80) return 0;
		// Sanity 42 gives tier 2 and 9.5 gives tier 4; non-finite sanity gives 0.
		return sanity >= 55 ? 1 : sanity >= 30 ? 2 : sanity >= 10 ? 3 : 4;
	}

	public static int textPeriod(int tier) {
		return (new int[] { 0, 300, 140, 66, 26 })[Math.clamp(tier, 0, 4)];
	}

	public static int soundPeriod(int tier) {
		return (new int[] { 0, 800, 460, 300, 200 })[Math.clamp(tier, 0, 4)];
	}

	public static float volume(int tier) {
		return (new float[] { 0, .18f, .27f, .39f, .53f })[Math.clamp(tier, 0, 4)];
	}

	public Pulse tick(int now, double sanity, String path, boolean present) {
		int next = present && PATHWAYS.contains(path) ? tier(sanity) : 0;
		// stop is raised when cues end, when the pathway changes or when the tier falls; a rising
		// tier keeps cues running and only pulls the schedule forward.
		boolean stop = next == 0 || !pathway.equals(path) || next < tier;
		if (next == 0) { clear(); return new Pulse(true, false, 0); }
		// On a fresh start or restart, text comes at now+40 and the first whisper at now+60; the
		// variant bag survives unless the pathway changed.
		if (stop || tier == 0) {
			until = 0;
			nextText = now + 40;
			nextSound = now + 60;
			if (!pathway.equals(path))
				takes.clear();
		} else if (next > tier) { nextText = Math.min(nextText, now + 4); nextSound = Math.min(nextSound, now + 40); }
		pathway = path;
		tier = next;
		if (now >= nextText) {
			int nextPhrase = random.nextInt(5);
			// Draws from 0..5 while skipping the current phrase: with phrase 2, draws 0 and 1 stay
			// and 2, 3 and 4 become 3, 4 and 5.
			phrase = nextPhrase >= phrase ? nextPhrase + 1 : nextPhrase;
			start = now;
			until = now + (new int[] { 0, 16, 14, 12, 10 })[tier];
			side = random.nextBoolean() ? .04 : .57;
			height = .16 + random.nextDouble() * .45;
			// Jitter adds up to a quarter of the period, so tier 2 waits 140 to 174.
			nextText = now + textPeriod(tier) + (int) (random.nextDouble() * textPeriod(tier) * .25);
		}
		boolean whisper = now >= nextSound;
		if (whisper) {
			if (takes.isEmpty()) {
				ArrayList<Integer> choices = new ArrayList<>();
				for (int n = 0; n < PHRASES_PER_PATHWAY; ++n) choices.add(n);
				Collections.shuffle(choices, random);
				// Stops the first variant of a refilled bag from repeating the last one played.
				if (choices.getFirst() == variant) Collections.swap(choices, 0, 1);
				takes.addAll(choices);
			}
			variant = takes.removeFirst();
			phrase = variant;
			start = now;
			until = now + (new int[] { 0, 16, 14, 12, 10 })[tier];
			// A whisper holds off the next text pulse for at least 24, so its phrase stays on
			// screen.
			nextText = Math.max(nextText, now + 24);
			nextSound = now + soundPeriod(tier) + (int) (random.nextDouble() * soundPeriod(tier) * .35);
		}
		return new Pulse(stop, whisper, variant);
	}

	public void clear() {
		pathway = ""; tier = 0; until = 0; nextText = 0; nextSound = 0; takes.clear();
	}

	public double opacity(int now) {
		if (tier == 0 || now >= until || now < start) return 0;
		// Fades in over 2 units and out over the last 4, scaled by .32 + .14 per tier; at tier 4
		// with start 100, until 110 and now 101, this gives .5 × .88 = .44.
		return Math.max(0, Math.min(1, (now - start) / 2.0) * Math.min(1, (until - now) / 4.0)) * (.32 + tier * .14);
	}

	public String phrase() { return "lotm.mind.phrase." + pathway + "." + phrase; }
	public String pathway() { return pathway; }
	public int stage() { return tier; }
	public double side() { return side; }
	public double height() { return height; }
	public record Pulse(boolean stop, boolean whisper, int variant) {}
}
