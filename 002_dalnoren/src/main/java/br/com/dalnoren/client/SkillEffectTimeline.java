/*
 * Holds the skill cue currently shown plus at most one deferred ritual cue, and decides whether
 * each incoming server cue replaces the shown one. accept rejects unknown phases, strips control
 * characters from the text, and applies ordering rules based on the channel state, action ids,
 * ability ids and the ritual profile. current(now) expires the shown cue and promotes the pending
 * ritual if it is no more than 70 seconds old. All times are in nanoseconds, and ticks convert at
 * 20 per second.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.domain.SkillPalette;
import br.com.dalnoren.presentation.ActionVisual;

import java.util.Set;

/** Tracks the skill effect cue currently shown, plus a deferred ritual cue. */
final class SkillEffectTimeline {
    static final long SECOND = 1_000_000_000L;
    private static final Set<String> PHASES = Set.of("cast", "impact", "complete", "divination", "ritual", "cancel");
    private Cue current, pendingRitual;

    record Cue(String abilityId, String phase, String message, int durationTicks, long receivedNanos, long actionId,
               ActionVisual.Profile profile) {
        /**
         * A cue is a channel only when it is a cast with a positive duration.
         */
        boolean channel() { return phase.equals("cast") && durationTicks > 0; }
        /**
         * A 40-tick channel lives 2 s + 5 s = 7 s. Divination lives 8 s, ritual 4 s, cancel 2 s,
         * and every other phase 1.6 s.
         */
        long lifetime() { return channel() ? durationTicks * (SECOND / 20L) + 5L * SECOND : switch (phase) {
            case "divination" -> 8L * SECOND; case "ritual" -> 4L * SECOND; case "cancel" -> 2L * SECOND; default -> 1_600_000_000L; }; }
        long elapsed(long now) { return ActionAnimationClock.elapsed(now, receivedNanos); }
        boolean visible(long now) { return elapsed(now) < lifetime(); }
        /**
         * A channel is awaiting once its cast time has fully elapsed, while it stays visible for
         * its extra 5 seconds.
         */
        boolean awaiting(long now) { return channel() && elapsed(now) >= durationTicks * (SECOND / 20L); }
        /**
         * Progress is capped at 0.95. A 40-tick cast reads 0.5 after 1 second.
         */
        double progress(long now) { return channel() ? Math.min(0.95, (double) elapsed(now) / (durationTicks * (SECOND / 20L))) : 0; }
        /**
         * A channel loops four frames at 250 ms each. Any other cue advances every 150 ms and
         * holds on frame 3.
         */
        int frame(long now) { return channel() ? (int) ((elapsed(now) / 250_000_000L) % 4) : (int) Math.min(3, elapsed(now) / 150_000_000L); }
        /**
         * Opacity falls linearly over the last 350 ms, so with 175 ms left it is 0.5.
         */
        double opacity(long now) { return Math.min(1.0, Math.max(0.0, (lifetime() - elapsed(now)) / 350_000_000.0)); }
    }

    boolean accept(String abilityId, String phase, String message, int durationTicks, long now) {
        return accept(abilityId, phase, message, durationTicks, now, 0L);
    }

    /**
     * Cues accepted through these overloads get action id 0 and the QUIET profile.
     */
    boolean accept(String abilityId, String phase, String message, int durationTicks, long now, long actionId) {
        return accept(abilityId, phase, message, durationTicks, now, actionId, ActionVisual.Profile.QUIET);
    }

    boolean accept(String abilityId, String phase, String message, int durationTicks, long now, long actionId, ActionVisual.Profile profile) {
        if (!PHASES.contains(phase == null ? "" : phase)) return false;
        // Expires a stale cue first so the rules below compare against what is actually visible.
        String id = clean(abilityId, 160); current(now);
        // Only casts keep a duration, clamped to 0..1200 ticks.
        Cue incoming = new Cue(id, phase, clean(message, 640), phase.equals("cast") ? Math.clamp(durationTicks, 0, 1200) : 0,
                now, actionId, profile);
        // While a channel runs and both ids are positive, an older cast is rejected, and so is a
        // non-ritual, non-channel cue with a different id.
        if (current != null && current.channel() && actionId > 0L && current.actionId() > 0L) {
            if (incoming.channel() && actionId < current.actionId()) return false;
            if (!incoming.channel() && !phase.equals("ritual") && actionId != current.actionId()) return false;
        }
        if (current != null && current.channel() && !incoming.channel()) {
            // A ritual that does not match the running channel by id, ability and RITUAL profile
            // is parked and still reported as accepted.
            if (phase.equals("ritual") && (actionId <= 0L || actionId != current.actionId()
                    || !id.equals(current.abilityId()) || current.profile() != ActionVisual.Profile.RITUAL)) { pendingRitual = incoming; return true; }
            // During a channel an impact is always rejected. Other phases are rejected for a
            // different ability, or for a blank ability unless they are a cancel.
            if (phase.equals("impact") || !phase.equals("cancel") && id.isBlank() || !id.isBlank() && !current.abilityId().equals(id)) return false;
        }
        // A shown ritual or divination cue is never replaced by an impact or complete.
        if (current != null && !current.channel() && (current.phase().equals("ritual") || current.phase().equals("divination"))
                && (phase.equals("impact") || phase.equals("complete"))) return false;
        // A new cast over a shown ritual keeps the ritual as pending so it can come back
        // afterwards.
        if (phase.equals("cast") && current != null && current.phase().equals("ritual")) pendingRitual = current;
        if (phase.equals("ritual")) pendingRitual = null;
        current = incoming;
        return true;
    }

    Cue current(long now) {
        if (current != null && !current.visible(now)) current = null;
        if (current == null && pendingRitual != null) {
            // The promoted ritual restarts its clock at now with zero duration. The pending slot
            // is cleared even when the ritual is too old to show.
            if (pendingRitual.elapsed(now) <= 70 * SECOND) current = new Cue(pendingRitual.abilityId(), pendingRitual.phase(),
                    pendingRitual.message(), 0, now, pendingRitual.actionId(), pendingRitual.profile());
            pendingRitual = null;
        }
        return current;
    }

    void reset() { current = null; pendingRitual = null; }

    static String clean(String text, int maximum) {
        if (text == null) return "";
        // Control characters and the section sign become spaces, the result is stripped, and it is
        // then cut to the maximum length.
        String safe = text.replaceAll("[\\p{Cntrl}\u00A7]", " ").strip();
        return safe.length() > maximum ? safe.substring(0, maximum) : safe;
    }

    /**
     * Forces full alpha onto the pathway's palette color.
     */
    static int color(String pathway) { return 0xFF000000 | SkillPalette.color(pathway); }
}
