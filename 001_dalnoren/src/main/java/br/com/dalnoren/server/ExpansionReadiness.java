/*
 * Decides whether a sequence may be entered by checking its powers, each non-vanilla ingredient's
 * world source and item texture, verifiable acting, ritual support and an organization texture,
 * collecting a Portuguese label per gap. status feeds rejection, which turns gaps into a player
 * message, and appendSnapshot, which reports the next sequence as JSON. Everything is recomputed
 * per call.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.ProgressionPolicy;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.progression.DemigodProgression;
import br.com.dalnoren.progression.ExpansionProgression;
import br.com.dalnoren.server.sun.SunPowerDefinitions;
import br.com.dalnoren.world.expansion.ExpansionWorld;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class ExpansionReadiness {
  /**
   * These ids return ready before any check runs.
   */
  private static final Set<String> EXISTING = Set.of("fool_9", "fool_8", "fool_7");

  public record Status(String sequence, boolean ready, List<String> missing) {
    /**
     * Copies missing into an immutable list, which also rejects null entries.
     */
    public Status { missing = List.copyOf(missing); }
  }

  public static Status status(String id) {
    var sequence = Catalog.INSTANCE.sequence(id);
    var missing = new ArrayList<String>();
    if (sequence == null) {
      return new Status(id, false, List.of("sequência desconhecida"));
    }
    if (EXISTING.contains(id)) {
      return new Status(id, true, List.of());
    }
    // DemigodProgression support both lifts the level limit and switches which ability list and
    // test the loop uses.
    if (sequence.level() < 5 && !DemigodProgression.supported(id)) {
      return new Status(id, false, List.of("fora da expansão 9 a 5"));
    }
    for (var ability : DemigodProgression.supported(id)
        ? DemigodProgression.get(id).abilityIds()
        : sequence.abilityIds()) {
      if (DemigodProgression.supported(id)) {
        // A demigod ability must exist, belong to this very sequence and be IMPLEMENTED.
        var catalogAbility = Catalog.INSTANCE.ability(ability);
        if (catalogAbility == null || !catalogAbility.sequenceId().equals(id)
            || !catalogAbility.status().equals("IMPLEMENTED")) {
          missing.add("poder S4: " + ability);
        }
      } else {
        var definition = PowerDefinitions.get(ability);
        // Done if listed among complete sun ids or if its definition reports adaptation complete.
        if (!SunPowerDefinitions.completeIds().contains(ability)
            && (definition == null || !definition.adaptationComplete())) {
          missing.add("poder: " + Catalog.INSTANCE.ability(ability).name());
        }
      }
    }
    for (var ingredient : Catalog.INSTANCE.recipe(sequence.recipeId()).inputItemIds()) {
      // Vanilla items are skipped; others can add two entries, one for source and one for art.
      if (ingredient.startsWith("minecraft:")) {
        continue;
      }
      if (!ExpansionWorld.sourceReady(ingredient)) {
        missing.add("fonte: " + Catalog.INSTANCE.ingredient(ingredient).name());
      }
      // Classpath lookup: null means the texture is absent from the resources.
      if (ExpansionReadiness.class.getResource("/assets/lotm/textures/item/" + ingredient + ".png") == null) {
        missing.add("arte: " + Catalog.INSTANCE.ingredient(ingredient).name());
      }
    }
    if (!ExpansionProgression.supported(id)) {
      missing.add("atuação verificável");
    }
    if (ProgressionPolicy.requiresRitual(sequence) && !AdvancementRituals.supported(id)) {
      missing.add("ritual verificável");
    }
    if (ExpansionReadiness.class.getResource(
        "/assets/lotm/textures/entity/organizations/" + sequence.pathwayId() + ".png") == null) {
      missing.add("contato da organização");
    }
    return new Status(id, missing.isEmpty(), missing);
  }

  public static String rejection(String id) {
    var status = status(id);
    if (status.ready()) {
      return null;
    }
    // Lists at most four gaps: six missing ends with "; e mais 2 pendências."; four or fewer end
    // with a period.
    return "Esta sequência ainda não está liberada: " + String.join("; ",
        status.missing().stream().limit(4).toList()) + (status.missing().size() > 4
            ? "; e mais " + (status.missing().size() - 4) + " pendências." : ".");
  }

  public static void appendSnapshot(CharacterState state, JsonObject out) {
    var current = state.currentSequence();
    // Levels count down, so fool at level 8 checks fool_7; no sequence yet means fool_9.
    var next = current == null ? "fool_9" : current.pathwayId() + "_" + (current.level() - 1);
    var readiness = status(next);
    var row = new JsonObject();
    row.addProperty("sequenceId", next);
    row.addProperty("ready", readiness.ready());
    row.add("missing", new Gson().toJsonTree(readiness.missing()));
    out.add("nextSequenceReadiness", row);
  }

  private ExpansionReadiness() {}
}
