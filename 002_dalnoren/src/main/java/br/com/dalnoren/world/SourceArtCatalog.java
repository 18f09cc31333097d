/*
 * Reads a JSON resource with Gson once, when the class initializes, and validates it into one
 * shared catalogue of source nodes. The constructor checks the fixed counts, the uniqueness of
 * ingredients and that each node points to a listed ingredient. A malformed file therefore fails
 * class initialization instead of yielding a partial catalogue. node() is a linear lookup over the
 * copied node list.
 */
package br.com.dalnoren.world;

import com.google.gson.Gson;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/** Immutable, validated index of source-node art bound to ingredients and recipe sequences. */
public final class SourceArtCatalog {
	/**
	 * legacy chooses which of the two block registries the source smoke test uses to instantiate
	 * this node.
	 */
	public record Node(String ingredientId, String blockId, String kind, boolean legacy) {
	}

	private record Data(int schemaVersion, List<String> sequenceIds, List<String> ingredients, List<Node> nodes) {
	}

	/**
	 * Built eagerly on first use of the class; a bad resource surfaces as an
	 * ExceptionInInitializerError that wraps the IllegalStateException from load.
	 */
	public static final SourceArtCatalog INSTANCE = load();
	public final List<String> sequences;
	public final List<String> ingredients;
	public final List<Node> nodes;

	private SourceArtCatalog(Data d) {
		// The shape is fixed exactly: schema 1, five sequences, twenty ingredients and eleven
		// nodes. Any other count is rejected before anything is copied.
		if (d.schemaVersion() != 1 || d.sequenceIds().size() != 5 || d.ingredients().size() != 20 || d.nodes().size() != 11) {
			throw new IllegalArgumentException("source_art_index_invalid");
		}
		this.sequences = List.copyOf(d.sequenceIds());
		this.ingredients = List.copyOf(d.ingredients());
		this.nodes = List.copyOf(d.nodes());
		// A set collapses duplicates, so a size below twenty means some ingredient id repeats.
		if (new HashSet<>(ingredients).size() != 20) {
			throw new IllegalArgumentException("source_art_references_invalid");
		}
		// Each node must reference a listed ingredient; sequence ids are not cross-checked here.
		if (nodes.stream().anyMatch(n -> !ingredients.contains(n.ingredientId()))) {
			throw new IllegalArgumentException("source_art_references_invalid");
		}
	}

	public Node node(String ingredient) {
		// Returns the first node whose ingredient matches, or null if none does.
		return nodes.stream().filter(n -> n.ingredientId().equals(ingredient)).findFirst().orElse(null);
	}

	private static SourceArtCatalog load() {
		try (InputStream in = SourceArtCatalog.class.getResourceAsStream("/lotm/source-art.json")) {
			return new SourceArtCatalog(new Gson().fromJson(new String(Objects.requireNonNull(in).readAllBytes(),
					StandardCharsets.UTF_8), Data.class));
		} catch (Exception e) {
			throw new IllegalStateException("source_art_catalogue_invalid", e);
		}
	}
}
