/*
 * Computes position, scale and orientation for five flames orbiting a centre, animated by a tick
 * counter. Progress scales radius, height and size from nothing at 0 to full at 1, and the
 * returned list is immutable.
 */
package br.com.dalnoren.presentation;

import java.util.ArrayList;
import java.util.List;

/** Orbital formation for the five Iron-Blooded flames. */
public final class IronBloodedAnimation {
	public record Flame(float x, float y, float z, float scale, float yaw, float tilt) {}

	public static List<Flame> formation(float tick, float progress) {
		// Clamping keeps out-of-range progress from inverting or overshooting the formation; at p
		// = 0 every flame sits at the centre with zero scale.
		float p = Math.clamp(progress, 0f, 1f);
		ArrayList<Flame> flames = new ArrayList<>(5);
		for (int i = 0; i < 5; i++) {
			double angle = i * Math.PI * 2D / 5D;
			double rotation = angle + tick * 0.047D;
			float breathe = 0.38f + 0.11f * (float) Math.sin(tick * 0.083D + i * 1.7D);
			float radius = breathe * p;
			float x = (float) Math.cos(rotation) * radius;
			float z = (float) Math.sin(rotation) * radius;
			float y = (0.48f + 0.23f * (float) Math.sin(tick * 0.061D + angle)) * p;
			float scale = (0.68f + 0.15f * (float) Math.sin(tick * 0.16D + i * 2D)) * p;
			flames.add(new Flame(x, y, z, scale, (float) rotation, 0.22f * (float) Math.sin(tick * 0.09D + i)));
		}
		return List.copyOf(flames);
	}

	private IronBloodedAnimation() {}
}
