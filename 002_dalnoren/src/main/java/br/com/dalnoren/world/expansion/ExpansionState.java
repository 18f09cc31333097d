/*
 * Stores the expansion's per-level data as one Gson JSON string through the shared chunked codec,
 * registered with the level's saved-data storage under TYPE. get loads the state or creates it.
 * Callers change the public maps and fields directly and must call setDirty for the change to be
 * saved. read puts empty maps back for any collection the JSON lacks. bind stores the first anchor
 * given for a recipe; after that it only compares later calls against it.
 */
package br.com.dalnoren.world.expansion;

import br.com.dalnoren.world.ChunkedJsonCodec;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class ExpansionState extends SavedData {
	private static final Gson JSON = new Gson();
	/**
	 * read and write convert between the codec's string form and the state, and
	 * ExpansionState::new supplies an empty state when nothing is stored yet.
	 */
	public static final SavedDataType<ExpansionState> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("lotm", "expansion_world"),
			ExpansionState::new,
			ChunkedJsonCodec.STORAGE.xmap(ExpansionState::read, ExpansionState::write));

	public static final class Anchor {
		public long position;
		public String ingredient;

		public Anchor() {
		}

		public Anchor(long position, String ingredient) {
			this.position = position;
			this.ingredient = ingredient;
		}
	}

	public static final class Reservation {
		public String id;
		public String owner;
		public String ingredient;
		public String biome;
		public int x;
		public int y;
		public int z;
		public boolean placed;
		public boolean resolved;
		public long lastNotice;
	}

	public static final class Contact {
		public String branch;
		public String pathway;
		public String actor;
		public int x;
		public int y;
		public int z;
		public boolean itinerant;
	}

	public Map<String, Anchor> anchors = new HashMap<>();
	/**
	 * Insertion order is kept so the periodic reservation tick visits entries in a stable order
	 * under its budget; keys are "playerUUID:ingredient".
	 */
	public Map<String, Reservation> reservations = new LinkedHashMap<>();
	public Map<String, Contact> contacts = new LinkedHashMap<>();
	public Map<String, Integer> tradeUses = new HashMap<>();
	public Map<String, Long> contactWait = new HashMap<>();
	public int serviceActiveTicks;
	public long nextBiomeSearchTick;

	public static ExpansionState get(ServerLevel level) {
		return level.getDataStorage().computeIfAbsent(TYPE);
	}

	/**
	 * The first call for a recipe stores the anchor, marks the state dirty and returns true. Later
	 * calls never overwrite it and return true only when both the fingerprint and the ingredient
	 * equal the stored ones.
	 */
	public boolean bind(String recipe, long birthFingerprint, String ingredient) {
		Anchor prior = anchors.get(recipe);
		if (prior != null)
			return prior.position == birthFingerprint && prior.ingredient.equals(ingredient);
		anchors.put(recipe, new Anchor(birthFingerprint, ingredient));
		setDirty();
		return true;
	}

	private static ExpansionState read(String serialized) {
		ExpansionState state = JSON.fromJson(serialized, ExpansionState.class);
		// A null parse result falls back to a fresh empty state.
		if (state == null)
			return new ExpansionState();
		// Maps absent or null in the JSON are replaced, so callers can use every map without null
		// checks.
		if (state.anchors == null)
			state.anchors = new HashMap<>();
		if (state.reservations == null)
			state.reservations = new LinkedHashMap<>();
		if (state.contacts == null)
			state.contacts = new LinkedHashMap<>();
		if (state.tradeUses == null)
			state.tradeUses = new HashMap<>();
		if (state.contactWait == null)
			state.contactWait = new HashMap<>();
		return state;
	}

	private static String write(ExpansionState state) {
		return JSON.toJson(state);
	}
}
