/*
 * Derives which rehearsal controls to show for target sequence 8 or 7 from a client snapshot; any
 * other target throws IllegalArgumentException. Target 8 reads the main trial and target 7 reads
 * the magician trial.
 */
package br.com.dalnoren.client;

import java.util.Set;

/** Presentation policy for the two optional ritual rehearsals. */
record RehearsalControls(int target, boolean available, boolean arena, boolean canPrepare,
		boolean canStart, boolean canRecover, boolean canCancel, String startAction,
		String recoverAction) {
	static RehearsalControls forTarget(ClientSnapshot snapshot, int target) {
		if (target != 8 && target != 7) {
			throw new IllegalArgumentException("Unsupported optional rehearsal");
		}
		ClientSnapshot.Trial trial = target == 8 ? snapshot.trial : snapshot.magicianTrial;
		ClientSnapshot.RitualConditions conditions = snapshot.ritualConditions;
		// A candidate sits one sequence above the target, e.g. sequence 9 for target 8; eligible
		// also needs a known formula and digestion of 100 or more.
		boolean candidate = conditions.implemented() && conditions.targetSequence() == target
				&& snapshot.sequence == target + 1;
		boolean eligible = candidate && conditions.formulaKnown()
				&& conditions.digestionCurrent() >= 100;
		boolean arena = trial.mode().equals("ritual") && java.util.Set.of("PREPARED",
				"ACTIVE", "READY", "COMPLETE", "FAILED").contains(trial.status());
		// Another, non-ritual trial mode that is active, prepared or ready blocks preparing.
		boolean occupied = !trial.mode().isEmpty() && !trial.mode().equals("ritual")
				&& (trial.active() || java.util.Set.of("PREPARED", "READY").contains(
						trial.status()));
		// For target 7, a READY arena means delivering instead of preparing.
		boolean delivery = target == 7 && arena && trial.status().equals("READY");
		boolean prepare = eligible && snapshot.contactAvailable && !trial.active()
				&& !trial.completed() && !occupied && !delivery;
		// && binds tighter than ||, so delivery enables start only when the player is also
		// eligible and contact is available.
		boolean start = arena && (trial.canStart() || trial.canResume() || delivery
				&& eligible && snapshot.contactAvailable);
		boolean recover = eligible && snapshot.contactAvailable && arena
				&& trial.status().equals("FAILED");
		boolean cancel = arena && java.util.Set.of("PREPARED", "ACTIVE", "READY",
				"FAILED", "COMPLETE").contains(trial.status());
		boolean available = candidate || arena;
		// The start label prefers deliver, then resume, then start; the recover label is recover
		// for 7 and prepare for 8.
		return new RehearsalControls(target, available, arena, prepare, start, recover,
				cancel, delivery ? "deliver" : trial.canResume() ? "resume" : "start",
				target == 7 ? "recover" : "prepare");
	}
}
