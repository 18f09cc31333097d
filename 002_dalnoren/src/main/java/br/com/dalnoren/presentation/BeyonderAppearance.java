/*
 * Loads a JSON costume catalogue from the classpath once, when the class initialises, and keeps it
 * as an unmodifiable map keyed by pathway and sequence. Each profile carries one colour per
 * material and a list of cubes. The loader rejects the whole catalogue unless every profile and
 * cube passes its range and membership checks and exactly 110 profiles are present. Any failure
 * becomes an ExceptionInInitializerError, so the class never ends up half filled. After that,
 * lookups are plain map reads.
 */
package br.com.dalnoren.presentation;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Catalogue of the early-rank Beyonder dress, validated on load. */
public final class BeyonderAppearance {
	/**
	 * The colour map of every profile must have exactly these keys, and each cube's material must
	 * be one of them.
	 */
	public static final List<String> MATERIALS = List.of("cloth", "dark", "metal", "accent", "leather", "embroidery");
	public static final String TEXTURE = "lotm:textures/entity/humans/0600/materials.png";

	/**
	 * The box list must hold six finite floats; the last three are checked as dimensions, each
	 * above zero and at most 16.
	 */
	public record Box(String name, String part, String material, List<Float> box, String slot) {
		public Box {
			box = List.copyOf(box);
		}
	}

	public record Profile(String id, String pathway, int sequence, int stage, String title, String cut, String motif,
			Map<String, Integer> colors, List<Box> boxes) {
		public Profile {
			colors = Map.copyOf(colors);
			boxes = List.copyOf(boxes);
		}

		public int color(String material) {
			// Forces full alpha onto the stored RGB, so 0x336699 becomes 0xff336699; material must
			// be one of MATERIALS, all of which the loader guarantees are present.
			return 0xff000000 | colors.get(material);
		}
	}

	private static final Map<String, Profile> PROFILES = load();

	public static Profile profile(String path, int sequence) {
		// Keys follow the id rule enforced in load, so pathway "sun" with sequence 7 looks up
		// "sun_7"; unknown pairs give null.
		return PROFILES.get(path + "_" + sequence);
	}

	public static Collection<Profile> profiles() {
		return PROFILES.values();
	}

	public static boolean supported(String path, int sequence) {
		return profile(path, sequence) != null;
	}

	private static Map<String, Profile> load() {
		try (InputStream in = BeyonderAppearance.class.getResourceAsStream("/lotm/beyonder-appearance.json")) {
			if (in == null)
				throw new IOException("Missing Beyonder appearance catalogue");
			JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			if (root.get("schema").getAsInt() != 1
					|| !root.get("texture").getAsString().equals(TEXTURE))
				throw new IOException("Unsupported appearance catalogue");
			LinkedHashMap<String, Profile> result = new LinkedHashMap<>();
			Gson gson = new Gson();
			for (JsonElement row : root.getAsJsonArray("profiles")) {
				Profile p = gson.fromJson(row, Profile.class);
				// Sequences run from 5 to 9 and stage is tied to them: sequence 9 must have stage
				// 1 and sequence 5 stage 5.
				if (p.sequence < 5 || p.sequence > 9 || p.stage != 10 - p.sequence
						|| !p.id.equals(p.pathway + "_" + p.sequence) || p.boxes.isEmpty()
						|| !p.colors.keySet().equals(Set.copyOf(MATERIALS)))
					throw new IOException("Invalid costume " + p.id);
				// Cube names only need to be unique within one profile.
				HashSet<String> names = new HashSet<>();
				for (Box b : p.boxes) {
					if (!names.add(b.name) || !Set.of("head", "body", "right_arm", "left_arm", "right_leg",
							"left_leg").contains(b.part)
							|| !MATERIALS.contains(b.material) || b.box.size() != 6
							|| !Set.of("", "head", "chest", "legs", "feet").contains(b.slot))
						throw new IOException("Invalid costume cube " + p.id + ":" + b.name);
					for (float f : b.box)
						if (!Float.isFinite(f))
							throw new IOException("Non-finite costume cube");
					for (int n = 3; n < 6; ++n)
						if (b.box.get(n) <= 0 || b.box.get(n) > 16)
							throw new IOException("Invalid costume dimension");
				}
				if (result.put(p.id, p) != null)
					throw new IOException("Duplicate costume");
			}
			if (result.size() != 110)
				throw new IOException("Expected all 110 early-rank costumes");
			return Collections.unmodifiableMap(result);
		} catch (IOException | RuntimeException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private BeyonderAppearance() {}
}
