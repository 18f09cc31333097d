/*
 * Saturating tick arithmetic and a four-frame cycle that advances once every two ticks of age,
 * e.g. age 5 gives frame 2.
 */
package br.com.dalnoren.client;

final class ActionAnimationClock {
	static long elapsed(long now, long start) {
		if (now <= start) return 0L;
		long delta = now - start;
		// A negative difference means the subtraction overflowed, so the age saturates at
		// Long.MAX_VALUE.
		return delta < 0L ? Long.MAX_VALUE : delta;
	}

	static long add(long now, long ticks) { return ticks > 0L && now > Long.MAX_VALUE - ticks ? Long.MAX_VALUE : now + ticks; }

	/** Frame of the authoritative lifetime, never wall-clock time. */
	static int frame(long age) { return (int) ((Math.max(0L, age) / 2L) % 4L); }

	static int safeFrame(int frame) { return Math.clamp(frame, 0, 3); }

	private ActionAnimationClock() {}
}
