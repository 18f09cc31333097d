/*
 * Decides whether a sequence may be offered and returns a Status holding a ready flag plus
 * readable reasons for refusal. Unknown ids and sequences below level 5 are refused at once, and
 * the three listed ids pass. Every other sequence is checked against ability completion,
 * ingredient sources and item art, progression and ritual support, and an organization texture.
 * rejection turns the reasons into a player message, and appendSnapshot reports on the sequence
 * after the character's current one.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.ProgressionPolicy;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.progression.ExpansionProgression;
import br.com.dalnoren.server.sun.SunPowerDefinitions;
import br.com.dalnoren.world.expansion.ExpansionWorld;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Single read-only authority for whether a next sequence may be presented. */
public final class ExpansionReadiness {
   /**
    * Known sequences listed here skip every check and report ready with no reasons.
    */
   private static final Set<String> EXISTING = Set.of("fool_9", "fool_8", "fool_7");

   private ExpansionReadiness() {
   }

   public static Status status(String id) {
      Catalog.Sequence sequence = Catalog.INSTANCE.sequence(id);
      ArrayList<String> missing = new ArrayList<>();
      if (sequence == null) {
         return new ExpansionReadiness.Status(id, false, List.of("sequência desconhecida"));
      } else if (EXISTING.contains(id)) {
         return new ExpansionReadiness.Status(id, true, List.of());
      } else if (sequence.level() < 5) {
         return new ExpansionReadiness.Status(id, false, List.of("fora da expansão 9 a 5"));
      } else {
         for (String ability : sequence.abilityIds()) {
            PowerDefinitions.Definition definition = PowerDefinitions.get(ability);
            // An ability counts as finished if the sun set lists it as complete or if its power
            // definition says adaptation is complete; otherwise its catalog name is added as
            // missing.
            if (!SunPowerDefinitions.completeIds().contains(ability) && (definition == null || !definition.adaptationComplete())) {
               missing.add("poder: " + Catalog.INSTANCE.ability(ability).name());
            }
         }

         for (String ingredient : Catalog.INSTANCE.recipe(sequence.recipeId()).inputItemIds()) {
            // Ingredients in the minecraft namespace are skipped. Only mod ingredients need a
            // world source and a texture at the item path named after their id.
            if (!ingredient.startsWith("minecraft:")) {
               if (!ExpansionWorld.sourceReady(ingredient)) {
                  missing.add("fonte: " + Catalog.INSTANCE.ingredient(ingredient).name());
               }

               if (ExpansionReadiness.class.getResource("/assets/lotm/textures/item/" + ingredient + ".png") == null) {
                  missing.add("arte: " + Catalog.INSTANCE.ingredient(ingredient).name());
               }
            }
         }

         if (!ExpansionProgression.supported(id)) {
            missing.add("atuação verificável");
         }

         // A ritual is demanded only when the progression policy says this sequence needs one.
         if (ProgressionPolicy.requiresRitual(sequence) && !AdvancementRituals.supported(id)) {
            missing.add("ritual verificável");
         }

         if (ExpansionReadiness.class
               .getResource("/assets/lotm/textures/entity/organizations/" + sequence.pathwayId() + ".png")
            == null) {
            missing.add("contato da organização");
         }

         // The sequence is ready exactly when no reason was collected, so one list serves as both
         // verdict and explanation.
         return new ExpansionReadiness.Status(id, missing.isEmpty(), missing);
      }
   }

   public static String rejection(String id) {
      ExpansionReadiness.Status status = status(id);
      // Returns null when ready. Otherwise it joins at most four reasons with "; " and counts the
      // rest; six reasons show four and end with "; e mais 2 pendências.".
      return status.ready()
         ? null
         : "Esta sequência ainda não está liberada: "
            + String.join("; ", status.missing().stream().limit(4L).toList())
            + (
               status.missing().size() > 4 ? "; e mais " + (status.missing().size() - 4) + " pendências." : "."
            );
   }

   public static void appendSnapshot(CharacterState state, JsonObject out) {
      Catalog.Sequence current = state.currentSequence();
      // Levels count down, so a character at level 7 of pathway fool is checked for fool_6. With
      // no sequence yet, the first one checked is fool_9.
      String next = current == null ? "fool_9" : current.pathwayId() + "_" + (current.level() - 1);
      ExpansionReadiness.Status readiness = status(next);
      JsonObject row = new JsonObject();
      row.addProperty("sequenceId", next);
      row.addProperty("ready", readiness.ready());
      row.add("missing", new Gson().toJsonTree(readiness.missing()));
      out.add("nextSequenceReadiness", row);
   }

   public record Status(String sequence, boolean ready, List<String> missing) {
      public Status {
         // Copies the reasons into an unmodifiable list so a built Status cannot change; a null
         // reason fails here.
         missing = List.copyOf(missing);
      }
   }
}
