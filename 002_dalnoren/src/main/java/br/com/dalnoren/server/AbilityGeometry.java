package br.com.dalnoren.server;

public final class AbilityGeometry {
	/**
	 * Returns true when the distance left outside the covered reach takes at
	 * least {@code leadTicks} ticks to close at {@code speedPerTick}.
	 * Non-finite inputs, targets already within reach, non-positive speed and
	 * non-positive lead times never warn.
	 */
	public static boolean advanceWarning(double distanceToActorEdge, double speedPerTick,
			double coveredReach, int leadTicks) {
		if (!Double.isFinite(distanceToActorEdge) || !Double.isFinite(speedPerTick)
				|| !Double.isFinite(coveredReach)) return false;
		if (distanceToActorEdge <= coveredReach) return false;
		if (speedPerTick <= 0.0 || leadTicks <= 0) return false;
		// Worked example: distance 10, reach 4 and speed 2 give (10 - 4) / 2 = 3 ticks, so a lead
		// of 3 warns and a lead of 4 does not.
		return (distanceToActorEdge - coveredReach) / speedPerTick >= leadTicks;
	}

	private AbilityGeometry() {}
}
