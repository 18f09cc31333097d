/*
 * Reads a gesture resource holding six arm angles per action profile, plus a shared list of time
 * and weight keyframes, and validates both when the class initialises. sample scales a profile's
 * fixed pose by the weight interpolated at a normalised time, so every profile follows the same
 * envelope toward its own target angles. mirror turns a sampled pose into the opposite-handed one.
 */
package br.com.dalnoren.presentation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Six-angle arm poses per action profile, weighted over time by shared keyframes. */
public final class CastingGesture {
	/**
	 * POSES is initialised before KEYS; each reads the resource on its own, and sample needs both.
	 */
	private static final Map<String, List<Float>> POSES = load();
	private static final float[][] KEYS = keys();

	private static float[][] keys() {
		try (InputStream stream = CastingGesture.class.getResourceAsStream("/lotm/casting-gestures.json")) {
			JsonArray array = JsonParser.parseReader(
					new InputStreamReader(stream, StandardCharsets.UTF_8))
					.getAsJsonObject().getAsJsonArray("keyframes");
			float[][] keys = new float[array.size()][2];
			float previous = -1;
			for (int i = 0; i < keys.length; i++) {
				JsonObject k = array.get(i).getAsJsonObject();
				keys[i][0] = k.get("time").getAsFloat();
				keys[i][1] = k.get("weight").getAsFloat();
				// Times must rise strictly and weights stay within 0 to 1; with the check below,
				// the first key sits at 0 and the last at 1, so any clamped time falls inside some
				// segment.
				if (!Float.isFinite(keys[i][0]) || !Float.isFinite(keys[i][1])
						|| keys[i][0] <= previous || keys[i][1] < 0 || keys[i][1] > 1)
					throw new IllegalStateException("invalid_gesture_keyframe");
				previous = keys[i][0];
			}
			if (keys.length < 2 || keys[0][0] != 0 || keys[keys.length - 1][0] != 1)
				throw new IllegalStateException("invalid_gesture_time_range");
			return keys;
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static Map<String, List<Float>> load() {
		try (InputStream stream = CastingGesture.class.getResourceAsStream("/lotm/casting-gestures.json")) {
			if (stream == null)
				throw new IllegalStateException("missing_casting_gestures");
			JsonObject root = JsonParser.parseReader(
					new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
			HashMap<String, List<Float>> result = new HashMap<>();
			for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("profiles").entrySet()) {
				ArrayList<Float> pose = new ArrayList<>();
				for (JsonElement v : e.getValue().getAsJsonArray()) {
					float n = v.getAsFloat();
					// Each angle must lie between minus pi and pi.
					if (!Float.isFinite(n) || Math.abs(n) > Math.PI)
						throw new IllegalStateException("invalid_gesture_angle");
					pose.add(n);
				}
				if (pose.size() != 6)
					throw new IllegalStateException("invalid_gesture_rig");
				result.put(e.getKey(), List.copyOf(pose));
			}
			return Map.copyOf(result);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private CastingGesture() {}

	/** Swaps the two arms' angle triples, negating the second and third angle of each. */
	public static float[] mirror(float[] p) {
		// For example {1,2,3,4,5,6} becomes {4,-5,-6,1,-2,-3}, and applying it twice restores the
		// input.
		return new float[] { p[3], -p[4], -p[5], p[0], -p[1], -p[2] };
	}

	public static float[] sample(ActionVisual.Profile profile, double normalized) {
		// Profiles missing from the resource fall back to the READING pose.
		List<Float> pose = POSES.getOrDefault(profile.name(), POSES.get(ActionVisual.Profile.READING.name()));
		// Non-finite input counts as the start of the gesture; other values are clamped to 0..1.
		double t = Double.isFinite(normalized) ? Math.clamp(normalized, 0, 1) : 0;
		float blend = KEYS[KEYS.length - 1][1];
		for (int i = 1; i < KEYS.length; i++)
			if (t <= KEYS[i][0]) {
				// Linear interpolation inside the first segment whose end time is at or after t:
				// with keys (0,0), (0.5,1), (1,0) and t = 0.25, a is 0.5 and blend is 0.5.
				float a = (float) ((t - KEYS[i - 1][0]) / (KEYS[i][0] - KEYS[i - 1][0]));
				blend = KEYS[i - 1][1] + a * (KEYS[i][1] - KEYS[i - 1][1]);
				break;
			}
		float[] result = new float[6];
		for (int i = 0; i < 6; i++)
			result[i] = pose.get(i) * blend;
		return result;
	}
}
